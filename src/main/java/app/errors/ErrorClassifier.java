package app.errors;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Tells failures of the network apart from the others.
 */
public final class ErrorClassifier {
    public static final ErrorClassifier instance = new ErrorClassifier();

    /** True for a failure of the connection itself, also when it is the cause of error. */
    public boolean isNetworkError(Throwable error) {
        for (Throwable e = error; e != null; e = e.getCause() == e ? null : e.getCause()) {
            if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof NoRouteToHostException
                    || e instanceof SocketException || e instanceof InterruptedIOException || e instanceof SSLException) {
                return true;
            }
        }
        return false;
    }
}
