package com.fenrilix.clouddrive.service;

import com.github.signalr4j.client.Action;
import com.github.signalr4j.client.hubs.HubProxy;

/**
 * Once the hub connection has started, sends the envelope that subscribes to the user's shares.
 */
public final class SendMessageAction implements Action<Void> {
    private final HubProxy hubProxy;
    private final SignalRSyncEngine.Envelope envelope;

    public SendMessageAction(HubProxy hubProxy, SignalRSyncEngine.Envelope envelope) {
        this.hubProxy = hubProxy;
        this.envelope = envelope;
    }

    @Override
    public void run(Void ignored) {
        hubProxy.invoke("SendEnvelope", envelope);
    }
}
