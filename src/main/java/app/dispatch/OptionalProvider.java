package app.dispatch;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * The fields of firebase-components' OptionalProvider that DispatchRunnable's merged lambda (kind
 * 1) reads; the served class keeps them private.
 */
public class OptionalProvider {
    public Deferred.DeferredHandler handler;
    public volatile Provider delegate = EmptyProvider.instance;
}
