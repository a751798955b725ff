package x4;

import com.google.firebase.inject.Provider;

/**
 * firebase-components' empty provider, which OptionalProvider holds until one is set.
 */
public final class r_2 {
    public static final Provider a = () -> null;
}
