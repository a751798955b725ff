package app.events.status;

/**
 * Start uploading the queue.
 */
public final class ImportUploadEvent {
}
