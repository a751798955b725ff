package app.events.sync;

/**
 * Asks the gateway of domain for the next chunk of a share's file journal: at most tickTake
 * entries from tickFrom on. The parent share and sub-share folder travel along, so that the answer
 * is stored under them.
 */
public final class FetchChunkEvent {
    public final String aclToken;
    public final String shareId;
    public final String parentShareId;
    public final String subShareInternalName;
    public final long tickFrom;
    public final long tickStart;
    public final long tickTake;
    public final String domain;
    public final boolean fullResync;

    public FetchChunkEvent(String aclToken, String shareId, String parentShareId, String subShareInternalName,
                           long tickFrom, long tickStart, long tickTake, String domain, boolean fullResync) {
        this.aclToken = aclToken;
        this.shareId = shareId;
        this.parentShareId = parentShareId;
        this.subShareInternalName = subShareInternalName;
        this.tickFrom = tickFrom;
        this.tickStart = tickStart;
        this.tickTake = tickTake;
        this.domain = domain;
        this.fullResync = fullResync;
    }
}
