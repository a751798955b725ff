package app.events.model;

/**
 * The device gained or lost its network.
 */
public final class ConnectionEvent {
    public final boolean isConnected;

    public ConnectionEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
