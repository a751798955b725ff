/*
 * Carries an upload response; the throwable constructor discards the error and leaves the result
 * null.
 */
package app.events.model;

import app.journal.FileUploadResponse;

public final class ResultHolder {
    public final FileUploadResponse result;

    public ResultHolder(final FileUploadResponse result) {
        this.result = result;
    }

    public ResultHolder(final Throwable throwable) {
        this.result = null;
    }
}
