package app.events.model;

import app.model.sync.FileEntry;

/**
 * Asks to create a folder; holds the url, the domain token and the new folder entry.
 */
public final class CreateNewFolderRequest {
    public final String url;
    public final String domainToken;
    public final FileEntry virtualFile;

    public CreateNewFolderRequest(final String url, final String domainToken, final FileEntry virtualFile) {
        this.url = url;
        this.domainToken = domainToken;
        this.virtualFile = virtualFile;
    }
}
