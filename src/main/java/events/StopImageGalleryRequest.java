package events;

/**
 * Stop downloading the images of a folder.
 */
public final class StopImageGalleryRequest extends StopProcessorRequest {
    public final String shareId;
    public final String folderId;

    public StopImageGalleryRequest(String shareId, String folderId) {
        this.shareId = shareId;
        this.folderId = folderId;
    }
}
