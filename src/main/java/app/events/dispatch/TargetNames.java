package app.events.dispatch;

/**
 * Holds two lowercase target names in a fixed order.
 */
public final class TargetNames {

    public static final String[] targetNames = {
            "fenrilix",
            "filewizrd",
    };
}
