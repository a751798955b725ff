package sync;

/**
 * Sync the metadata now; without forced, only when the last sync is more than a minute old.
 */
public final class MetadataSyncRequest {
    public final boolean forced;

    public MetadataSyncRequest(boolean forced) {
        this.forced = forced;
    }
}
