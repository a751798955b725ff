/*
 * Stand-in for the Android platform module of the SignalR Java client, which no registry serves.
 * It hands the HTTP work to the client's own default connection (java.net).
 */
package com.github.signalr4j.client.http.android;

import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.Platform;
import com.github.signalr4j.client.PlatformComponent;
import com.github.signalr4j.client.http.HttpConnection;

public class AndroidPlatformComponent implements PlatformComponent {
    @Override
    public HttpConnection createHttpConnection(Logger logger) {
        return Platform.createDefaultHttpConnection(logger);
    }

    @Override
    public String getOSName() {
        return "android";
    }

    @Override
    public boolean useProxy() {
        return false;
    }

    @Override
    public String getProxyHost() {
        return null;
    }

    @Override
    public int getProxyPort() {
        return -1;
    }
}
