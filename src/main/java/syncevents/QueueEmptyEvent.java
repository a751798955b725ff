package syncevents;

/**
 * No download processor is left.
 */
public final class QueueEmptyEvent {
}
