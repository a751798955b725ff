package app.events.sync;

/**
 * Asks the gateway of domain token for the user's profile and the domain master (shares and
 * cache servers).
 */
public final class DomainMasterEvent {
    public final String userMail;
    public final String aclToken;
    public final String token;

    public DomainMasterEvent(String userMail, String aclToken, String token) {
        this.userMail = userMail;
        this.aclToken = aclToken;
        this.token = token;
    }
}
