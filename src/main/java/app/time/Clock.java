package app.time;

/** Wall-clock time for the stores and sync steps. */
public final class Clock {
    private Clock() {
    }

    /** Milliseconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }
}
