/*
 * Pairs a byte payload with an exception; either may be null, and nothing checks which.
 */
package app.events.model;

public final class ByteResult {
    public final byte[] data;
    public final Exception exception;

    public ByteResult(final byte[] data, final Exception exception) {
        this.data = data;
        this.exception = exception;
    }
}
