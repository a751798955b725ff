package uploadevents;

/**
 * A shared file was queued for upload.
 */
public final class UploadQueuedEvent {
}
