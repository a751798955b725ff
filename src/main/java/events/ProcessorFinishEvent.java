package events;

/**
 * A download processor has no file left.
 */
public abstract class ProcessorFinishEvent {
}
