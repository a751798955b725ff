/*
 * Client configuration that DefaultSession holds as its config, built through either of its two
 * constructors.
 */
package session;

public class ClientConfig {

    public ClientConfig(String path, String token, String clientId, String clientSecret, String scope, String username, boolean useLdap, int ldapDepth, int onlineTimeout) {
    }

    public ClientConfig(String path, String clientId, String clientSecret, String scope, boolean allowInsecure) {
    }

}
