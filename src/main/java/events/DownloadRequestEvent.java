package events;

/**
 * Download one file; fileId is the server's name of its content (the upload name).
 */
public final class DownloadRequestEvent {
    public final String fileId;
    public final String internalName;
    public final String parentId;
    public final String shareId;
    public final long size;

    public DownloadRequestEvent(String fileId, String internalName, String parentId, String shareId, long size) {
        this.fileId = fileId;
        this.internalName = internalName;
        this.parentId = parentId;
        this.shareId = shareId;
        this.size = size;
    }
}
