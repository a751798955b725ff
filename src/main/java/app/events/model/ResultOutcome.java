/*
 * Holds an upload response or a throwable. Each constructor nulls the other field, so a null
 * argument leaves both fields null.
 */
package app.events.model;

import app.journal.FileUploadResponse;

public final class ResultOutcome {
    public final FileUploadResponse result;
    public final Throwable throwable;

    public ResultOutcome(final FileUploadResponse result) {
        this.result = result;
        this.throwable = null;
    }

    public ResultOutcome(final Throwable throwable) {
        this.result = null;
        this.throwable = throwable;
    }
}
