/*
 * Carries a throwable for an event; the upload-response constructor drops the response and leaves
 * the throwable null.
 */
package app.events.model;

import app.journal.FileUploadResponse;

public final class FailureHolder {
    public final Throwable throwable;

    public FailureHolder(final FileUploadResponse result) {
        this.throwable = null;
    }

    public FailureHolder(final Throwable throwable) {
        this.throwable = throwable;
    }
}
