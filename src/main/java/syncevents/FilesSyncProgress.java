package syncevents;

/**
 * Progress of a download processor: files left and percent done.
 */
public final class FilesSyncProgress {
    public final String parentId;
    public final int count;
    public final int progress;

    public FilesSyncProgress(String parentId, int count, int progress) {
        this.parentId = parentId;
        this.count = count;
        this.progress = progress;
    }
}
