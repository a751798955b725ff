/*
 * Creates the user-agent provider from every LibraryVersion registered in the container, together
 * with the process-wide AnalyticsBridge version source, and creates that bridge on first use.
 */
package app.version;

import components.InstanceContainer;
import components.InstanceFactory;
import components.ScopedContainer;

import java.util.Set;

public final class LibraryVersionRegistrar implements InstanceFactory {
    public static final LibraryVersionRegistrar INSTANCE = new LibraryVersionRegistrar();

    @Override
    public final Object create(InstanceContainer container) {
        Set versions = ((ScopedContainer) container).setOf(LibraryVersion.class);
        AnalyticsBridge instance = AnalyticsBridge.instance;
        // Double-checked locking: the second read under the class lock stops two threads from each
        // creating a bridge. Type 0 gives the bridge an empty HashSet.
        if (instance == null) {
            synchronized (AnalyticsBridge.class) {
                instance = AnalyticsBridge.instance;
                if (instance == null) {
                    instance = new AnalyticsBridge(0);
                    AnalyticsBridge.instance = instance;
                }
            }
        }
        return new LibraryVersionProvider(versions, instance);
    }
}
