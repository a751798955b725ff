/*
 * Starts device cleanup work in response to events on the shared main bus, which the constructor
 * subscribes to. A CleanupEvent runs a CleanupTask built with 1 on a new thread, and a LogoutEvent
 * runs one built with 0 through TaskExecutor. Two atomic flags keep each kind from starting again
 * while its flag is set, and a running wipe also suppresses removals.
 */
package com.fenrilix.clouddrive.service;

import android.content.Context;
import android.os.Handler;

import timber.log.Timber;

import com.fenrilix.clouddrive.CloudDriveApplication;

import deviceevents.CleanupEvent;
import deviceevents.LogoutEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import app.events.dispatch.TaskExecutor;

public final class MaintenanceService {
    public static final Bus mainBus, syncBus;
    public final Context context;

    public final Handler mainHandler;
    public final AtomicBoolean wiping = new AtomicBoolean(false);
    public final AtomicBoolean removing = new AtomicBoolean(false);
    public Thread removalThread;

    static {
        mainBus = ServiceGlobals.mainBus;
        syncBus = ServiceGlobals.syncBus;
    }

    public MaintenanceService(CloudDriveApplication context) {
        this.context = context;
        mainBus.register(this);
        // The Handler is bound to the application's main looper, so work posted through it runs on
        // the UI thread.
        mainHandler = new Handler(context.getMainLooper());
    }

    @Subscribe
    public final void onRemoveOldFiles(CleanupEvent event) {
        if (!wiping.get()) {
            // compareAndSet lets only the first of several overlapping events create the thread,
            // and later ones just log.
            if (removing.compareAndSet(false, true)) {
                removalThread = new Thread(
                        new CleanupTask(this, 1));
                removalThread.start();
            } else {
                Timber.v("RemoveOldFiles CALLED, but currently is in progress");
            }
        }
    }

    @Subscribe
    public final void onWipeDevice(final LogoutEvent event) {
        if (wiping.compareAndSet(false, true)) {
            TaskExecutor.Companion.execute(new CleanupTask(this, 0));
        }
    }

    public static final class OldFile {

        public String internalName;
        public String shareId;
        public String parentId;

    }
}
