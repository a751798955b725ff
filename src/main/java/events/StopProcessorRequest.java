package events;

/**
 * Asks the file processor manager to stop one of its downloads.
 */
public abstract class StopProcessorRequest {
}
