package app.events;

/**
 * How many entries are selected now.
 */
public final class SelectedItemsEvent {
    public final int count;

    public SelectedItemsEvent(int count) {
        this.count = count;
    }
}
