package com.fenrilix.clouddrive.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.fenrilix.clouddrive.ui.PincodeActivity;

import app.settings.AppSettings;

/**
 * The PIN lock: while a PIN is set, coming back to the app after it left the screen, and the
 * first screen of the process, ask for the PIN. Moving between the app's own screens does not.
 */
public final class PincodeLockCallbacks implements Application.ActivityLifecycleCallbacks {
    public static PincodeLockCallbacks instance;

    /** A pause longer than this counts as having left the app. */
    private static final long LOCK_DELAY_MS = 2000L;

    private final Application application;
    /** elapsedRealtime of the last pause; -1 before the first screen of the process. */
    private volatile long pauseTime = -1L;

    public PincodeLockCallbacks(Application application) {
        this.application = application;
    }

    public void registerCallbacks() {
        application.registerActivityLifecycleCallbacks(this);
    }

    /** Listens again after the lock screen closed; the lock screen itself is not watched. */
    public void reregisterCallbacks() {
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    /** Counts the app as left just now, so that a quick return does not ask for the PIN. */
    public void recordPauseTime() {
        pauseTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        recordPauseTime();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppSettings settings = AppSettings.instance;
        long paused = pauseTime;
        boolean away = paused < 0 || SystemClock.elapsedRealtime() - paused > LOCK_DELAY_MS;
        if (activity instanceof PincodeActivity || settings == null || !away || !settings.isPinEnabled()) {
            return;
        }
        application.unregisterActivityLifecycleCallbacks(this);
        activity.startActivity(PincodeActivity.Companion.createIntent(activity, PincodeActivity.Flow.UNLOCK));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
