/*
 * Static holder for a trace nesting depth and two shared network fetch and cache references.
 * endSection lowers the depth but never below zero, and it always returns 0.
 */
package app.animation;

public class Trace {
    public static int traceDepth = 0;

    public static volatile com.airbnb.lottie.network.NetworkFetcher fontCacheProvider;
    public static volatile com.airbnb.lottie.network.NetworkCache imageCacheProvider;

    public static float endSection(String section) {
        if (traceDepth > 0) {
            traceDepth --;
        }
        return 0;
    }
}
