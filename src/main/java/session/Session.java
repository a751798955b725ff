/*
 * Contract for a session that exposes its endpoint and credentials, implemented by DefaultSession.
 */
package session;

import connection.Endpoint;

public interface Session {

    Credentials getCredentials();

    Endpoint getEndpoint();

}
