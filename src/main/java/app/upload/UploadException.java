package app.upload;

import java.io.IOException;

/**
 * A file could not be queued for upload. code tells why: {@link #FAILED}, {@link #NO_SPACE} or
 * {@link #ALREADY_QUEUED}; fileName is the public name of the file.
 */
public class UploadException extends Exception {
    public static final int FAILED = 0;
    public static final int NO_SPACE = 1;
    public static final int ALREADY_QUEUED = 2;

    public final int code;
    public final String fileName;

    public UploadException(int code, String fileName) {
        super("Cannot queue " + fileName + " (" + code + ")");
        this.code = code;
        this.fileName = fileName;
    }

    /** A full device shows as ENOSPC in the message of the IOException that the copy threw. */
    public UploadException(Exception cause, String fileName) {
        super("Cannot queue " + fileName, cause);
        String message = cause.getMessage();
        this.code = cause instanceof IOException && message != null && message.contains("ENOSPC") ? NO_SPACE : FAILED;
        this.fileName = fileName;
    }
}
