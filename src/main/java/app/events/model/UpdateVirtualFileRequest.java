package app.events.model;

import app.model.sync.FileEntry;

/**
 * Asks to update the file: url, user, domain token, device id and entry; none is checked for
 * null.
 */
public final class UpdateVirtualFileRequest {
    public final String url;
    public final String user;
    public final String domainToken;
    public final String deviceId;
    public final FileEntry virtualFile;

    public UpdateVirtualFileRequest(final String url, final String user, final String domainToken, final String deviceId, final FileEntry virtualFile) {
        this.url = url;
        this.user = user;
        this.domainToken = domainToken;
        this.deviceId = deviceId;
        this.virtualFile = virtualFile;
    }
}
