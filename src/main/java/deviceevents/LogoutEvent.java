package deviceevents;

/**
 * The user logged out, or the timed wipe fired: the local data is wiped.
 */
public final class LogoutEvent {
}
