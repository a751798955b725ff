package app.uploads;

import app.upload.UploadException;

/**
 * A file could not be queued for upload.
 */
public final class ErrorEvent {
    public final UploadException error;

    public ErrorEvent(UploadException error) {
        this.error = error;
    }
}
