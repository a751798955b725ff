package events;

/**
 * Every domain and share of a metadata sync has been handled.
 */
public final class MetadataSyncFinishedEvent {
}
