/*
 * Names the folder whose images are to be downloaded, by share id and folder id, and the order to
 * fetch them in.
 */
package events;

/**
 * Download the images of a folder, in sortOrder.
 */
public final class ImageGalleryRequest extends DownloadProcessorRequest {
    public final String shareId;
    public final String folderId;
    public final String sortOrder;

    public ImageGalleryRequest(String shareId, String folderId, String sortOrder) {
        this.shareId = shareId;
        this.folderId = folderId;
        this.sortOrder = sortOrder;
    }
}
