package events;

/**
 * Shares done of the running metadata sync. isActive is true while shares are left.
 */
public final class MetadataSyncProgressEvent {
    public final int sharesDone;
    public final int sharesTotal;
    public final boolean fullResync;
    public final boolean isActive;

    public MetadataSyncProgressEvent(int sharesDone, int sharesTotal, boolean fullResync) {
        this.sharesDone = sharesDone;
        this.sharesTotal = sharesTotal;
        this.fullResync = fullResync;
        this.isActive = sharesDone < sharesTotal;
    }
}
