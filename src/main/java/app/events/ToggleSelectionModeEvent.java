package app.events;

/**
 * Selection mode was switched on or off.
 */
public final class ToggleSelectionModeEvent {
    public final boolean enabled;

    public ToggleSelectionModeEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
