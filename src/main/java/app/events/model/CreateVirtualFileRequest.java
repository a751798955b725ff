package app.events.model;

import app.model.sync.FileEntry;

/**
 * Asks to create a file; holds url, domain token and file entry; no field is checked for null.
 */
public final class CreateVirtualFileRequest {
    public final String url;
    public final String domainToken;
    public final FileEntry virtualFile;

    public CreateVirtualFileRequest(final String url, final String domainToken, final FileEntry virtualFile) {
        this.url = url;
        this.domainToken = domainToken;
        this.virtualFile = virtualFile;
    }
}
