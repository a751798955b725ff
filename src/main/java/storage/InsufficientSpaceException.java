package storage;

import java.io.IOException;

/**
 * A download cannot be stored because the device has too little free space for it.
 */
public final class InsufficientSpaceException extends IOException {
    public InsufficientSpaceException(long needed, long available) {
        super("Insufficient space on the device: " + needed + " bytes needed, " + available + " available");
    }
}
