package app.events.dispatch;

/**
 * Holds two lowercase target names in a fixed order.
 */
public final class TargetNames {

    public static final String[] targetNames = {
            "fenrilix",
            "filewizrd",
    };

    /** The build targets that report crashes; this build's target is "businessdrive". */
    public static final String[] businessTargets = {
            "businessdrive",
    };
}
