package syncevents;

import events.ProcessorFinishEvent;

/**
 * The "always available" files are all downloaded.
 */
public final class SyncFinishEvent extends ProcessorFinishEvent {
}
