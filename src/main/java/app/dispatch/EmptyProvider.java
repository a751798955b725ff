package app.dispatch;

import com.google.firebase.inject.Provider;

/**
 * firebase-components' empty provider, which OptionalProvider holds until one is set.
 */
public final class EmptyProvider {
    public static final Provider instance = () -> null;
}
