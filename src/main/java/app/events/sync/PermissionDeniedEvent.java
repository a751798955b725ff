package app.events.sync;

/**
 * The backup import has no permission to read the media.
 */
public final class PermissionDeniedEvent {
}
