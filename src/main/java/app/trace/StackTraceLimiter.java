package app.trace;

public class StackTraceLimiter implements StackTraceFilter {
    public final StackTraceFilter[] filters;
    public final StackTraceTruncator truncator;

    public StackTraceLimiter(int frameCount, StackTraceFilter... filters) {
        this.filters = filters;
        this.truncator = new StackTraceTruncator(frameCount, 0);
    }

    // Each filter is tried on the original trace until one result fits the limit; the truncator is the last resort.
    @Override
    public StackTraceElement[] filter(StackTraceElement[] stackTrace) {
        // Traces of at most 1024 frames are returned as is, and no filter runs.
        if (stackTrace.length <= 1024) {
            return stackTrace;
        }
        StackTraceElement[] st = stackTrace;
        for (StackTraceFilter sf : this.filters) {
            if (st.length <= 1024) {
                break;
            }
            st = sf.filter(stackTrace);
        }
        // Reached when no filter result fits within 1024 frames, or when no filters were given.
        if (st.length > 1024) {
            st = this.truncator.filter(st);
        }
        return st;
    }
}
