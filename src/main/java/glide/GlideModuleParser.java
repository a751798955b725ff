/*
 * Loads a class by name, creates it with newInstance and returns it as a GlideModule. A missing
 * class raises IllegalArgumentException; a failed or wrongly typed instance raises
 * RuntimeException.
 */
package glide;

import com.bumptech.glide.module.GlideModule;

public final class GlideModuleParser {

  public static GlideModule parseModule(String className) {
    Object appGlideModule;
    Class<?> clazz;
    try {
      clazz = Class.forName(className);
      // Holding the class first lets the instantiation error messages name it.
      appGlideModule = clazz;
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("Unable to find GlideModule implementation", e);
    }

    try {
      appGlideModule = clazz.newInstance();
    } catch (InstantiationException e) {
      throw new RuntimeException("Unable to instantiate GlideModule implementation for " + appGlideModule, e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("Unable to instantiate GlideModule implementation for " + appGlideModule, e);
    }

    if (!(appGlideModule instanceof GlideModule)) {
      throw new RuntimeException("Expected instanceof GlideModule, but found: " + appGlideModule);
    }

    return (GlideModule) appGlideModule;
  }
}
