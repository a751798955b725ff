package events;

import app.model.sync.ShareData;
import retrofit.RetrofitError;

/**
 * The gateway's answer to a DomainMasterEvent: the domain's shares, cookie and cache servers, or
 * the error.
 */
public final class DomainMasterResultEvent {
    public final ShareData response;
    public final String domain;
    public final String domainToken;
    public final RetrofitError error;

    public DomainMasterResultEvent(ShareData response, String domain, String domainToken) {
        this.response = response;
        this.domain = domain;
        this.domainToken = domainToken;
        this.error = null;
    }

    public DomainMasterResultEvent(RetrofitError error, String domain) {
        this.response = null;
        this.domain = domain;
        this.domainToken = null;
        this.error = error;
    }
}
