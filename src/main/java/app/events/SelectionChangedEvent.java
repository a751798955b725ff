package app.events;

/**
 * The selection of the folder list changed.
 */
public final class SelectionChangedEvent {
}
