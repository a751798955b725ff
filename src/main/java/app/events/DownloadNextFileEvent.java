package app.events;

/**
 * A download processor picked its next file: name is the file's parent (a share or a sub-share
 * folder), count the files left, progress the percent done of totalBytes, the bytes of the whole
 * run.
 */
public final class DownloadNextFileEvent {
    public final String name;
    public final int count;
    public final int progress;
    public final long totalBytes;

    public DownloadNextFileEvent(String name, int count, int progress, long totalBytes) {
        this.name = name;
        this.count = count;
        this.progress = progress;
        this.totalBytes = totalBytes;
    }
}
