package app.events;

/**
 * No download processor is left.
 */
public final class DownloadProcessorServiceFinishedEvent {
}
