package events;

/**
 * Cancel the download of one file.
 */
public final class CancelDownloadEvent {
    public final String internalName;

    public CancelDownloadEvent(String internalName) {
        this.internalName = internalName;
    }
}
