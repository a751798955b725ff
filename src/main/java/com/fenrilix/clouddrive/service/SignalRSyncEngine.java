/*
 * Keeps one SignalR hub connection per domain for receiving envelopes about the user's shares.
 * When a DomainMasterResultEvent arrives on the sync bus, any old connection for that domain is
 * closed. If the response holds data, a new long-polling connection is opened with the response
 * cookie, and it is sent an envelope listing the shares to watch. Incoming envelopes are handed,
 * with a debouncer, to MessageReceivedHandler, and the debouncer's callback posts ShareSyncEvent
 * on the same bus. Each event also restarts a timer that closes every connection ten minutes
 * later.
 */
package com.fenrilix.clouddrive.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;
import timber.log.Timber;
import app.settings.AppSettings;
import app.model.sync.ShareData;
import app.model.sync.ShareInfo;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.github.signalr4j.client.NullLogger;
import com.github.signalr4j.client.Platform;
import com.github.signalr4j.client.http.CookieCredentials;
import com.github.signalr4j.client.http.android.AndroidPlatformComponent;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.transport.LongPollingTransport;
import events.DomainMasterResultEvent;
import events.ShareSyncEvent;

public final class SignalRSyncEngine {
    public final Bus eventBus;
    /**
     * Replaced on every domain response, so only the newest timer is live.
     */
    public Timer cleanupTimer;
    /**
     * Wrapped in Collections.synchronizedMap because the bus handler and the timer thread both
     * change it.
     */
    public final Map<String, HubConnection> domainConnections;
    /**
     * Share id to a flag; the debouncer callback reads it to choose reportToPanel and sets it to
     * true after posting.
     */
    public final Map<String, Boolean> shareSyncStatus;

    public final class CloseAllConnectionsTask extends java.util.TimerTask {
        @Override
        public void run() {
            Timber.d("SignalR: closing all connection");
            // Iterating a synchronizedMap's view needs the lock on the map itself. Holding the
            // lock also keeps other synchronized calls on the map out until clear has run.
            synchronized (domainConnections) {
                Iterator<HubConnection> iterator = domainConnections.values().iterator();
                while (iterator.hasNext()) {
                    iterator.next().disconnect();
                }
                domainConnections.clear();
            }
        }
    }

    /**
     * Collapses bursts of calls with the same key into one callback, run interval milliseconds
     * after the last call. For example, with interval 2000, calls at 0 and 1500 ms push the due
     * time to 3500. The task scheduled at 0 wakes at 2000, finds 1500 ms left and reschedules
     * itself, then calls back once at 3500.
     */
    public final class Debouncer<T> {
        private final ConcurrentHashMap<T, Debouncer<T>.TimerTask> delayedMap;
        private final DebounceCallback<T> callback;
        private final int interval;
        private final ScheduledExecutorService sched;

        public final class TimerTask implements Runnable {
            /**
             * Due time in epoch milliseconds; -1 marks a task that has fired and can no longer be
             * extended.
             */
            private long dueTime;
            private final Object lock;
            private final T key;

            public TimerTask(T key) {
                this.key = key;
                this.lock = new Object();
                // dueTime starts at 0, which passes the check in extend, so a new task is due
                // interval milliseconds from now.
                extend();
            }

            // Pushes the due time forward; fails once the task has already fired
            public final boolean extend() {
                synchronized (lock) {
                    if (this.dueTime >= 0) {
                        this.dueTime = System.currentTimeMillis() + interval;
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void run() {
                synchronized (lock) {
                    // A task wakes at its first due time and reschedules itself for whatever time
                    // is left, so extend only has to move dueTime.
                    long delayLeft = this.dueTime - System.currentTimeMillis();
                    if (delayLeft > 0) {
                        sched.schedule(this, delayLeft, TimeUnit.MILLISECONDS);
                    } else {
                        // Set under the lock before the callback, so an extend running at the same
                        // time fails and the caller makes a new task. The finally removes the key
                        // even if the callback throws.
                        this.dueTime = -1;
                        try {
                            callback.call(key);
                        } finally {
                            delayedMap.remove(key);
                        }
                    }
                }
            }
        }

        public Debouncer(DebounceCallback<T> callback, int interval) {
            Intrinsics.checkNotNullParameter(callback, "callback");
            this.callback = callback;
            this.interval = interval;
            // Runs on one thread, so callbacks for different keys never run at the same time. The
            // thread ends once no task is pending, so a debouncer that is replaced keeps none.
            ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
            pool.setKeepAliveTime(interval, TimeUnit.MILLISECONDS);
            pool.allowCoreThreadTimeOut(true);
            this.sched = pool;
            this.delayedMap = new ConcurrentHashMap<>();
        }

        /**
         * Inserts a fresh task, or extends the one already there and drops the fresh one. If the
         * existing task has already fired, extend fails and the loop retries until run has removed
         * the key; then the new task is inserted and scheduled.
         */
        public final void call(T t) {
            TimerTask timerTask = new TimerTask(t);
            TimerTask existing;
            do {
                existing = delayedMap.putIfAbsent(t, timerTask);
                if (existing == null) {
                    sched.schedule(timerTask, interval, TimeUnit.MILLISECONDS);
                }
            } while (existing != null && !existing.extend());
        }

        /**
         * Stops the executor and drops pending tasks, so their callbacks never run.
         */
        public final void terminate() {
            sched.shutdownNow();
        }
    }

    public interface DebounceCallback<T> {
        void call(T t);
    }

    /**
     * Gson uses the given JSON names, including the spelling RnaReciver.
     */
    public final class Envelope {
        @SerializedName("MessageType")
        private int messageType;
        @SerializedName("Message")
        private String message;
        @SerializedName("RnaReciver")
        private String rnaReceiver;
        @SerializedName("RnaSender")
        private String rnaSender;

        public Envelope() {
        }

        public final String getMessage() {
            return message;
        }

        public final String getRnaReceiver() {
            return rnaReceiver;
        }

        /**
         * Envelopes built here always carry message type 2 and no receiver.
         */
        public Envelope(String rnaSender, String message) {
            this.messageType = 2;
            this.rnaSender = rnaSender;
            this.message = message;
        }
    }

    /**
     * Serialized to JSON and sent as the Message text of the envelope when a connection starts.
     */
    public final class Message {
        @SerializedName("ShareList")
        private List<String> shareList;
        @SerializedName("ClientType")
        private int clientType;
        @SerializedName("UserId")
        private String userId;

        public Message(List<String> shareList, String userId) {
            Intrinsics.checkNotNullParameter(shareList, "shareList");
            this.shareList = new ArrayList<>();
            // clientType is always 2 for messages built here.
            this.clientType = 2;
            this.shareList = shareList;
            this.userId = userId;
        }
    }

    /**
     * Registers on the sync bus so DomainMasterResultEvent reaches onDomainMasterResponse. It loads the
     * Android SignalR platform component before any HubConnection is built.
     */
    public SignalRSyncEngine() {
        this.eventBus = ServiceGlobals.syncBus;
        this.domainConnections = Collections.synchronizedMap(new HashMap<>());
        this.shareSyncStatus = new HashMap<>();
        this.eventBus.register(this);
        Platform.loadPlatformComponent(new AndroidPlatformComponent());
    }

    @Subscribe
    public final void onDomainMasterResponse(DomainMasterResultEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // The old connection for the domain is closed and removed even when the new response has
        // no data.
        String domain = event.domain;
        ShareData data = event.response;
        Timber.d("SignalR: setting for domain %s", domain);
        HubConnection oldConnection = domainConnections.get(domain);
        if (oldConnection != null) {
            Timber.d("SignalR: closing old connection");
            oldConnection.disconnect();
            domainConnections.remove(domain);
        }
        if (data != null) {
            AppSettings settings = AppSettings.instance;
            if (settings != null) {
                String userId = settings.getUserMail();
                CookieCredentials creds = new CookieCredentials();
                creds.addCookie(".ASPXAUTH", data.getCookie());
                String url = "https://clientgateway." + domain;
                // Parent share id -> the parent id followed by the ids of all its sub-shares
                HashMap<String, List<String>> subSharesMap = new HashMap<>();
                List<ShareInfo> managedShares = data.getManagedShares();
                Intrinsics.checkNotNull(managedShares);
                // For example, sub-shares S1 and S2 of parent P give P -> [P, S1, S2]. The list is
                // copied and extended each time, so the parent id stays first.
                for (ShareInfo share : managedShares) {
                    if (share.getShareType() == 1) {
                        ArrayList<String> ids = new ArrayList<>();
                        if (subSharesMap.get(share.getParentShareId()) != null) {
                            List<String> knownIds = subSharesMap.get(share.getParentShareId());
                            Intrinsics.checkNotNull(knownIds);
                            ids.addAll(knownIds);
                        } else {
                            ids.add(share.getParentShareId());
                        }
                        ids.add(share.getShareId());
                        subSharesMap.put(share.getParentShareId(), ids);
                    }
                }
                // Sub-shares are subscribed through their parent share
                ArrayList<String> shareIds = new ArrayList<>();
                // Type 0 shares add their own id and all other types add their parent's id. So a
                // parent that is listed itself and has two sub-shares appears three times.
                for (ShareInfo share : managedShares) {
                    if (share.getShareType() == 0) {
                        shareIds.add(share.getShareId());
                        continue;
                    }
                    shareIds.add(share.getParentShareId());
                }
                // Runs at most once per share id per 2000 ms of quiet. A parent id expands to
                // itself and each of its sub-shares, and each gets its own ShareSyncEvent.
                Debouncer<String> debouncer1 = new Debouncer<>(new DebounceCallback<String>() {
                    @Override
                    public void call(String shareId) {
                        Intrinsics.checkNotNullParameter(shareId, "arg");
                        Timber.d("SignalR: Getting message for share %s", shareId);
                        Boolean processed = SignalRSyncEngine.this.shareSyncStatus.get(shareId);
                        // reportToPanel is true only when an entry exists and is false. After
                        // posting, the entry becomes true, so later messages for that share are
                        // not reported.
                        boolean reportToPanel = processed != null && !processed;
                        List<String> realIds = subSharesMap.get(shareId);
                        if (realIds != null) {
                            for (String realId : realIds) {
                                Timber.d("SignalR: Posting sync for share with realId %s, report to status panel: %s", realId, reportToPanel);
                                Intrinsics.checkNotNull(realId);
                                SignalRSyncEngine.this.eventBus.post(new ShareSyncEvent(realId, domain, reportToPanel));
                            }
                        } else {
                            Timber.d("SignalR: Posting sync for share %s, report to status panel: %s", shareId, reportToPanel);
                            SignalRSyncEngine.this.eventBus.post(new ShareSyncEvent(shareId, domain, reportToPanel));
                        }
                        SignalRSyncEngine.this.shareSyncStatus.put(shareId, true);
                    }
                }, 2000);
                HubConnection connection = new HubConnection(url);
                connection.setCredentials(creds);
                HubProxy hubProxy = connection.createHubProxy("RfHub");
                // Received envelopes are handed, together with the settings, this engine and the
                // debouncer, to MessageReceivedHandler.
                hubProxy.on("ReciveEnvelope", new MessageReceivedHandler(settings, this, debouncer1), Envelope.class);
                Envelope envelope = new Envelope(userId, new Gson().toJson(new Message(shareIds, userId)));
                // Once the connection has started, SendMessageAction is given the proxy and the
                // envelope with the share list. The connection is stored right after start is
                // called, without waiting for it to finish.
                connection.start(new LongPollingTransport(new NullLogger())).done(new SendMessageAction(hubProxy, envelope));
                domainConnections.put(domain, connection);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                throw null;
            }
        }
        // Runs for every response, with or without data. The pending close is cancelled and a new
        // one is set 600,000 ms (ten minutes) ahead, and it closes all domains, not just this one.
        if (cleanupTimer != null) {
            cleanupTimer.cancel();
        }
        cleanupTimer = new Timer();
        cleanupTimer.schedule(new CloseAllConnectionsTask(), 600000);
    }
}
