package app.events.ui;

/**
 * The user switched crash reporting on or off.
 */
public final class CrashReportingEvent {
    public final boolean enabled;

    public CrashReportingEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
