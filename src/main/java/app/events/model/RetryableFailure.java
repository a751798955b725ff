package app.events.model;

import app.menu.MenuWrapperBase;
import app.model.sync.FileEntry;

/**
 * Adds a retryable flag to the url, path and entry held by the base.
 */
public final class RetryableFailure extends MenuWrapperBase {
    public final boolean retryable;

    public RetryableFailure(final String url, final String path2,
                            final FileEntry fileEntry, final boolean retryable) {
        super(url, path2, fileEntry);
        this.retryable = retryable;
    }
}
