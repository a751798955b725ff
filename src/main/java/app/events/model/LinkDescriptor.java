package app.events.model;

import app.model.sync.FileEntry;

/**
 * Immutable link request holding the url, the ref and the FileEntry options.
 */
public final class LinkDescriptor {
    public final String url;
    public final String ref;
    public final FileEntry options;

    public LinkDescriptor(final String url, final String ref, final FileEntry options) {
        this.url = url;
        this.ref = ref;
        this.options = options;
    }
}
