package app.transfer.error;

public final class FailureInfo {

    public static final int UNSET_VALUE = 0;

    public final long timestamp;

    /** Failure reason code. */
    public final FailureReason reason;

    public FailureInfo(long timestamp, FailureReason reason) {
        this.timestamp = timestamp;
        this.reason = reason;
    }

    /**
     * Each constant carries a fixed numeric code, from 0 through 6 with no gaps, and getNumber() returns
     * that code.
     */
    public enum FailureReason implements com.google.firebase.encoders.proto.ProtoEnum {
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);

        public final int code;

        FailureReason(int code) {
            this.code = code;
        }

        @Override
        public int getNumber() {
            return code;
        }
    }
}
