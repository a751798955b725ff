package app.events.model;

import app.model.sync.FileEntry;

/**
 * Immutable link details; title and body travel with url, ref and options, and none is checked for
 * null.
 */
public final class FullLinkInfo {
    public final String url;
    public final String ref;
    public final String title;
    public final String body;
    public final FileEntry options;

    public FullLinkInfo(final String url, final String ref, final String title, final String body, final FileEntry options) {
        this.url = url;
        this.ref = ref;
        this.title = title;
        this.body = body;
        this.options = options;
    }
}
