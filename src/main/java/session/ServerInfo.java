/*
 * Immutable holder for server connection details: a base URL, client id, secret and scope, an auth
 * type with username and password, a path and an integer flag. Every field is final and is set
 * once by the constructor, in parameter order.
 */
package session;

import auth.AuthType;

public class ServerInfo {

    public final String baseUrl;
    public final String clientId;
    public final String clientSecret;
    public final String scope;
    public final AuthType authType;
    public final String username;
    public final String password;
    public final String path;
    public final int flag;

    public ServerInfo(String baseUrl, String clientId, String clientSecret, String scope, AuthType authType, String username, String password, String path, int flag) {
        this.baseUrl = baseUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.authType = authType;
        this.username = username;
        this.password = password;
        this.path = path;
        this.flag = flag;
    }

}
