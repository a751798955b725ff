package app.session;

/**
 * The sign-in finished and the tokens are stored.
 */
public final class LogInEvent {
}
