/*
 * Immutable Session implementation that keeps the creation time, client config, endpoint and
 * credentials passed to its constructor; the two Session accessors return the stored endpoint and
 * credentials unchanged.
 */
package session;

import connection.Endpoint;

public class DefaultSession implements Session {

    public final long createdAt;
    public final ClientConfig config;
    public final Endpoint endpoint;
    public final Credentials credentials;

    public DefaultSession(long createdAt, ClientConfig config, Endpoint endpoint, Credentials credentials, int flags, int mask) {
        this.createdAt = createdAt;
        this.config = config;
        this.endpoint = endpoint;
        this.credentials = credentials;
    }

    @Override
    public Endpoint getEndpoint() {
        return endpoint;
    }

    @Override
    public Credentials getCredentials() {
        return credentials;
    }

}
