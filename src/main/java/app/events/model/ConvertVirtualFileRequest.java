package app.events.model;

import app.menu.VirtualFileRequest;
import app.model.sync.FileEntry;

/**
 * Asks to convert the file; passes url, domain token and entry unchanged to its base.
 */
public final class ConvertVirtualFileRequest extends VirtualFileRequest {
    public ConvertVirtualFileRequest(final String url, final String domainToken,
                        final FileEntry fileEntry) {
        super(url, domainToken, fileEntry);
    }
}
