/*
 * Carries a throwable for an event; when built from an upload response, it keeps no data and holds
 * null.
 */
package app.events.model;

import app.journal.FileUploadResponse;

public final class ErrorHolder {
    public final Throwable throwable;

    public ErrorHolder(final FileUploadResponse result) {
        this.throwable = null;
    }

    public ErrorHolder(final Throwable throwable) {
        this.throwable = throwable;
    }
}
