package events;

/**
 * Catch up one share. fullResync also reports the share's progress to the status panel.
 */
public final class ShareSyncEvent {
    public final String shareId;
    public final String domain;
    public final boolean fullResync;

    public ShareSyncEvent(String shareId, String domain, boolean fullResync) {
        this.shareId = shareId;
        this.domain = domain;
        this.fullResync = fullResync;
    }
}
