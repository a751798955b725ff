package com.fenrilix.clouddrive.service;

import android.text.TextUtils;

import com.github.signalr4j.client.hubs.SubscriptionHandler1;

import app.settings.AppSettings;

/**
 * Handles the envelopes that the hub pushes: each names, as its message, a share that changed.
 * Envelopes addressed to another user are dropped. The first change of a share since the
 * connection opened is also shown on the status panel.
 */
public final class MessageReceivedHandler implements SubscriptionHandler1<SignalRSyncEngine.Envelope> {
    private final AppSettings settings;
    private final SignalRSyncEngine engine;
    private final SignalRSyncEngine.Debouncer<String> debouncer;

    public MessageReceivedHandler(AppSettings settings, SignalRSyncEngine engine, SignalRSyncEngine.Debouncer<String> debouncer) {
        this.settings = settings;
        this.engine = engine;
        this.debouncer = debouncer;
    }

    @Override
    public void run(SignalRSyncEngine.Envelope envelope) {
        String receiver = envelope.getRnaReceiver();
        if (receiver != null && !receiver.equalsIgnoreCase(settings.getUserMail())) {
            return;
        }
        String shareId = envelope.getMessage();
        if (TextUtils.isEmpty(shareId)) {
            return;
        }
        synchronized (engine.shareSyncStatus) {
            if (!engine.shareSyncStatus.containsKey(shareId)) {
                engine.shareSyncStatus.put(shareId, false);
            }
        }
        debouncer.call(shareId);
    }
}
