/*
 * Holds either an upload response or a throwable. Each constructor sets one field and nulls the
 * other, so callers tell the cases apart by which field is non-null.
 */
package app.events.model;

import app.journal.FileUploadResponse;

public final class ResultOrError {
    public final FileUploadResponse result;
    public final Throwable throwable;

    public ResultOrError(final FileUploadResponse result) {
        this.result = result;
        this.throwable = null;
    }

    public ResultOrError(final Throwable throwable) {
        this.result = null;
        this.throwable = throwable;
    }
}
