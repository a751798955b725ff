package app.events.model;

/**
 * Asks the gateway of domain sourceToken for a public link to one file of a share.
 */
public final class CreatePublicLinkEvent {
    private final String domainToken;
    private final String internalName;
    private final String shareId;
    private final String sourceToken;

    public CreatePublicLinkEvent(String domainToken, String internalName, String shareId, String sourceToken) {
        this.domainToken = domainToken;
        this.internalName = internalName;
        this.shareId = shareId;
        this.sourceToken = sourceToken;
    }

    public String getDomainToken() {
        return domainToken;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getShareId() {
        return shareId;
    }

    public String getSourceToken() {
        return sourceToken;
    }
}
