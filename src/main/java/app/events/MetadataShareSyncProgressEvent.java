package app.events;

/**
 * Catch-up progress of one share, in percent; shareName is the share's internal name (its id).
 */
public final class MetadataShareSyncProgressEvent {
    public final String shareName;
    public final int progress;

    public MetadataShareSyncProgressEvent(String shareName, int progress) {
        this.shareName = shareName;
        this.progress = progress;
    }
}
