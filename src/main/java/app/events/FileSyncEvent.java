package app.events;

/**
 * The "always available" control of a share was tapped; sync is its current value.
 */
public final class FileSyncEvent {
    public final String shareId;
    public final String publicName;
    public final boolean sync;

    public FileSyncEvent(String shareId, String publicName, boolean sync) {
        this.shareId = shareId;
        this.publicName = publicName;
        this.sync = sync;
    }
}
