package app.dispatch;

import com.google.firebase.inject.Provider;

import java.util.Set;

/**
 * The fields of firebase-components' LazySet that DispatchRunnable's merged lambda (kind 2) reads;
 * the served class keeps them private.
 */
public class LazySet {
    public Set<Provider> providers;
    public volatile Set<Object> actualSet;
}
