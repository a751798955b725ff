package app.events.model;

import app.menu.VirtualFileRequest;
import app.model.sync.FileEntry;

/**
 * Adds a lock flag (false unlocks) to the url, domain token and entry held by the base.
 */
public final class LockVirtualFileRequest extends VirtualFileRequest {
    public final boolean lock;

    public LockVirtualFileRequest(final String url, final String domainToken,
                            final FileEntry fileEntry, final boolean lock) {
        super(url, domainToken, fileEntry);
        this.lock = lock;
    }
}
