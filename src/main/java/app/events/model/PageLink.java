package app.events.model;

import app.model.sync.FileEntry;

/**
 * Immutable url, path and directory entry; no field is checked for null.
 */
public final class PageLink {
    public final String url;
    public final String path;
    public final FileEntry directoryInfo;

    public PageLink(final String url, final String path, final FileEntry directoryInfo) {
        this.url = url;
        this.path = path;
        this.directoryInfo = directoryInfo;
    }
}
