package network;

import java.io.IOException;

/**
 * The server refused the session (HTTP 401). One instance stands for every such failure.
 */
public final class AuthFailure extends Exception {
    public static final AuthFailure instance = new AuthFailure();

    private AuthFailure() {
        super("The session has expired");
    }

    /** A download that got a 401 fails with the response, code included, in its message. */
    public boolean matches(Throwable error) {
        String message = error.getMessage();
        return error == this || (error instanceof IOException && message != null && message.contains("code=401"));
    }
}
