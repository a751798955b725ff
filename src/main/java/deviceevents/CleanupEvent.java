package deviceevents;

/**
 * Remove the downloaded copies that are older than the keep period.
 */
public final class CleanupEvent {
}
