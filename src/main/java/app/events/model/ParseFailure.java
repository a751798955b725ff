package app.events.model;

import app.menu.MenuWrapperBase;
import app.model.sync.FileEntry;

/**
 * Parse-failure event; passes url, path and entry unchanged to its base.
 */
public final class ParseFailure extends MenuWrapperBase {
    public ParseFailure(final String url, final String path2,
                        final FileEntry fileEntry) {
        super(url, path2, fileEntry);
    }
}
