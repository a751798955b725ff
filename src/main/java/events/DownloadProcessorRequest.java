package events;

/**
 * Asks the file processor manager to download a set of files, one at a time.
 */
public abstract class DownloadProcessorRequest {
}
