package app.events.model;

import app.menu.MenuWrapperBase;
import app.model.sync.FileEntry;

/**
 * HTTP-failure event; passes url, path and entry unchanged to its base.
 */
public final class HttpFailure extends MenuWrapperBase {
    public HttpFailure(final String url, final String path2,
                       final FileEntry fileEntry) {
        super(url, path2, fileEntry);
    }
}
