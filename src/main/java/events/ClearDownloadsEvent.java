package events;

/**
 * Cancel every running download.
 */
public final class ClearDownloadsEvent {
}
