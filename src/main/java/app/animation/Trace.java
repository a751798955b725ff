package app.animation;

public class Trace {
    public static int traceDepth = 0;

    public static volatile q1.f_2 fontCacheProvider;
    public static volatile q1.e_2 imageCacheProvider;

    /**
     * Decrements depth without going below zero; ignores section and always returns 0.
     */
    public static float endSection(String section) {
        if (traceDepth > 0) {
            traceDepth --;
        }
        return 0;
    }
}
