package events;

/**
 * Stop the metadata sync engine and reset its state.
 */
public final class ResetEvent {
}
