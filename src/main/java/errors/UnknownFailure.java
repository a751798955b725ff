package errors;

/**
 * The file-cache server answered with a code that is not a success.
 */
public final class UnknownFailure extends Exception {
    public UnknownFailure() {
        super("The server did not accept the request");
    }
}
