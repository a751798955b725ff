package app.events.service;

/**
 * The file-cache server could not be reached.
 */
public final class ServerUnavailableEvent {
}
