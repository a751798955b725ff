package events;

/**
 * Posted on the main bus when a timed job has finished; code 3 is the end of the wipe.
 */
public final class TimerEvent {
    public final int code;

    public TimerEvent(int code) {
        this.code = code;
    }
}
