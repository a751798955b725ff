package events;

/**
 * Not posted; the request that the sync engine reacts to is MetadataSyncRequest.
 */
public final class MetadataSyncRequestEvent {
}
