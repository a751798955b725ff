/*
 * Creates a LibraryVersionValue on demand. It pulls the Context from the container and lets the
 * extractor turn it into a version string, which is paired with the stored library name.
 */
package app.version;

import android.content.Context;

import components.InstanceContainer;
import components.InstanceFactory;
import components.ScopedContainer;

public final class LibraryVersionFactory implements InstanceFactory {
    public final LibraryVersionComponents.ContextExtractor contextExtractor;
    public final String libraryName;

    public LibraryVersionFactory(String str, LibraryVersionComponents.ContextExtractor<Context> contextExtractor) {
        this.libraryName = str;
        this.contextExtractor = contextExtractor;
    }

    @Override
    public final Object create(InstanceContainer container) {
        // The container must be a ScopedContainer that holds a Context. A null version from the
        // extractor makes the LibraryVersionValue constructor throw NullPointerException.
        return new LibraryVersionValue(this.libraryName, this.contextExtractor.extract((Context) ((ScopedContainer) container).get(Context.class)));
    }
}
