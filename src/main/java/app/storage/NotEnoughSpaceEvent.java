package app.storage;

/**
 * The device has no room left for the upload queue.
 */
public final class NotEnoughSpaceEvent {
}
