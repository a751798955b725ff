/*
 * Returns the base URL of the sign-in server by comparing a fixed brand literal against several
 * brand names, and falls back to a default URL when none match.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

public final class AuthUrls {

    /**
     * Returns the base URL of the auth server for the build's brand.
     */
    public static final String getAuthBaseUrl() {
        // Each check compares two fixed literals, so the result never changes at run time; with
        // the values shown, none match and the final default URL is returned.
        if (Intrinsics.areEqual("businessdrive", "filewizrd")) {
            return "https://signin.tenant-one.example";
        }
        if (Intrinsics.areEqual("businessdrive", "endor")) {
            return "https://signin.tenant-two.example";
        }
        if (Intrinsics.areEqual("businessdrive", "filbox")) {
            return "https://signin.tenant-three.example";
        }
        if (Intrinsics.areEqual("businessdrive", "softplan")) {
            return "https://signin.tenant-four.example";
        }
        if (Intrinsics.areEqual("businessdrive", "metadrive")) {
            return "https://signin.tenant-five.example";
        }
        return "https://signin.vendor.example";
    }
}
