/*
 * Builds component definitions that contribute LibraryVersion entries to a container. The version
 * is either fixed when the definition is built or read from the Android Context when the component
 * is created.
 */
package app.version;

import android.content.Context;

import components.ComponentDefinition;
import components.DependencySpec;
import components.FixedValueFactory;

public class LibraryVersionComponents {
    public static ComponentDefinition<?> createComponent(String name, String version) {
        LibraryVersionValue value = new LibraryVersionValue(name, version);
        ComponentDefinition.Builder builder = ComponentDefinition.builder(LibraryVersion.class);
        builder.type = 1;
        builder.factory = new FixedValueFactory(value, 0);
        return builder.build();
    }

    public static ComponentDefinition<?> createContextComponent(String name, ContextExtractor<Context> extractor) {
        ComponentDefinition.Builder builder = ComponentDefinition.builder(LibraryVersion.class);
        builder.type = 1;
        // Declares a dependency on Context so that the container supplies a Context when
        // LibraryVersionFactory creates the value.
        builder.add(new DependencySpec(Context.class, 1, 0));
        builder.factory = new LibraryVersionFactory(name, extractor);
        return builder.build();
    }

    public interface ContextExtractor<T> {
        String extract(T t);
    }
}
