package app.events.model;

/**
 * A multiple delete could not be sent.
 */
public final class BulkDeleteFailedEvent {
}
