package events;

/**
 * The server refused the session while downloading.
 */
public final class SessionExpiredEvent {
}
