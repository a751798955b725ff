/*
 * Carries one answer to a journal-chunk fetch. The success constructor fills in the chunk together
 * with the ids copied from the FetchChunkEvent. The error constructor leaves every field but error
 * null and fullResync false, so a handler has to check error first.
 */
package events;

import app.model.sync.SyncState;
import retrofit.RetrofitError;

/**
 * One chunk of a share's file journal, with the ids of the FetchChunkEvent that asked for it, or
 * the error.
 */
public final class FetchChunkResultEvent {
    public final SyncState response;
    public final String aclToken;
    public final String shareId;
    public final String parentShareId;
    public final String subShareInternalName;
    public final String domain;
    public final boolean fullResync;
    public final RetrofitError error;

    public FetchChunkResultEvent(SyncState response, String aclToken, String shareId, String parentShareId,
                                 String subShareInternalName, String domain, boolean fullResync) {
        this.response = response;
        this.aclToken = aclToken;
        this.shareId = shareId;
        this.parentShareId = parentShareId;
        this.subShareInternalName = subShareInternalName;
        this.domain = domain;
        this.fullResync = fullResync;
        this.error = null;
    }

    /**
     * Only the error is kept here, so a failed result cannot say which share or domain it belonged
     * to.
     */
    public FetchChunkResultEvent(RetrofitError error) {
        this.response = null;
        this.aclToken = null;
        this.shareId = null;
        this.parentShareId = null;
        this.subShareInternalName = null;
        this.domain = null;
        this.fullResync = false;
        this.error = error;
    }
}
