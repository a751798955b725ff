package app.events;

/**
 * The upload run stopped.
 */
public final class UploadProcessorServiceFinishedEvent {
}
