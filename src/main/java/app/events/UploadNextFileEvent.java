package app.events;

/**
 * The upload run moved on: name is the parent of the file being uploaded, count the files left,
 * progress the percent done of totalBytes, the bytes of the whole run.
 */
public final class UploadNextFileEvent {
    public final String name;
    public final int count;
    public final int progress;
    public final long totalBytes;

    public UploadNextFileEvent(String name, int count, int progress, long totalBytes) {
        this.name = name;
        this.count = count;
        this.progress = progress;
        this.totalBytes = totalBytes;
    }
}
