/*
 * Carries the response's full link on success; when built from a RetrofitError, it discards the
 * error and leaves the URL null.
 */
package app.events.model;

import retrofit.RetrofitError;
import user.json.LinkResponse;

public final class LinkResult {
    public final String url;

    public LinkResult(final LinkResponse result) {
        this.url = result.getFullLink();
    }

    public LinkResult(final RetrofitError error) {
        this.url = null;
    }
}
