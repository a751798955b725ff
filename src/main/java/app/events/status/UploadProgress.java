package app.events.status;

/**
 * Progress of the upload run: files left and percent done.
 */
public final class UploadProgress {
    public final String parentId;
    public final int count;
    public final int percent;

    public UploadProgress(String parentId, int count, int percent) {
        this.parentId = parentId;
        this.count = count;
        this.percent = percent;
    }
}
