package app.auth;

import c2.f_2;

public final class AuthUrls {

    /**
     * Returns the base URL of the auth server for the build's brand.
     */
    public static final String getAuthBaseUrl() {
        // The checks run in order and the first one that holds picks the host. If none holds, the
        // default sign-in host is returned.
        if (f_2.b("businessdrive", "filewizrd")) {
            return "https://signin.tenant-one.example";
        }
        if (f_2.b("businessdrive", "endor")) {
            return "https://signin.tenant-two.example";
        }
        if (f_2.b("businessdrive", "filbox")) {
            return "https://signin.tenant-three.example";
        }
        if (f_2.b("businessdrive", "softplan")) {
            return "https://signin.tenant-four.example";
        }
        if (f_2.b("businessdrive", "metadrive")) {
            return "https://signin.tenant-five.example";
        }
        return "https://signin.vendor.example";
    }
}
