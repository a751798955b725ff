/*
 * Stands in for a native crash component that may arrive later. getSession, hasSession and
 * isAvailable read an atomic delegate and return empty answers, a no-op session or false, while
 * the delegate is unset. openSession is queued on the pending provider and runs once the component
 * is supplied.
 */
package app.crashlytics;

import android.util.Log;

import app.dispatch.NativeSessionOpener;
import components.PendingProvider;
import device.os.SessionData;
import inject.DeferredValue;
import refresh.FolderRefreshListener;
import strings.StringJoiner;

import java.util.concurrent.atomic.AtomicReference;

public final class DeferredNativeComponent implements NativeComponent {
    /**
     * Null until it is filled in. Each read uses get(), so each call sees the latest value without
     * locking.
     */
    public final AtomicReference<NativeComponent> delegate = new AtomicReference<>(null);
    /**
     * A shared placeholder that getSession returns while no delegate is set.
     */
    public static final NativeSession NOOP_SESSION = new NullNativeSession();
    public final DeferredValue<NativeComponent> deferredProvider;

    public DeferredNativeComponent(DeferredValue<NativeComponent> nativeComponentDeferred) {
        this.deferredProvider = nativeComponentDeferred;
        // Registers a callback with the provider and passes it this instance, so the callback can
        // act on it once the component becomes available.
        FolderRefreshListener folderRefreshListener =
                new FolderRefreshListener(this);
        ((PendingProvider) nativeComponentDeferred)
                .whenAvailable(folderRefreshListener);
    }

    @Override
    public NativeSession getSession(String id) {
        NativeComponent delegate = this.delegate.get();
        return delegate == null ? NOOP_SESSION : delegate.getSession(id);
    }

    @Override
    public boolean hasSession(String id) {
        NativeComponent delegate = this.delegate.get();
        return delegate != null && delegate.hasSession(id);
    }

    @Override
    public boolean isAvailable() {
        NativeComponent delegate = this.delegate.get();
        return delegate != null && delegate.isAvailable();
    }

    @Override
    public void openSession(String sessionId, String generator, long timestamp, SessionData sessionCallback) {
        String message = StringJoiner.concat("Deferring native open session: ", sessionId);
        // Priority 2 is VERBOSE, so the message is logged only when verbose logging is enabled for
        // the tag.
        boolean loggable = Log.isLoggable("FirebaseCrashlytics", 2);
        if (loggable) {
            Log.v("FirebaseCrashlytics", message, null);
        }
        // Runs once the native component has been provided
        ((PendingProvider) this.deferredProvider)
                .whenAvailable(new NativeSessionOpener(sessionId, generator, timestamp, sessionCallback));
    }

    public static final class NullNativeSession implements NativeSession {}
}
