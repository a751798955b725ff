package app.events.status;

/**
 * Whether the upload run found a network.
 */
public final class ConnectivityChanged {
    public final boolean connected;

    public ConnectivityChanged(boolean connected) {
        this.connected = connected;
    }
}
