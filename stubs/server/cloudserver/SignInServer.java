/*
 * Stand-in for the sign-in service (OpenID Connect) that the app signs in with, which cannot be
 * had here, on one HTTPS port of this machine (the app's address https://signin.vendor.example
 * needs 443): authorize (the user named by the last signsIn call is taken as signed in, and the
 * browser is sent back to the client's redirect URI with a code, as the sign-in page would),
 * token (an authorization code is good once, for its redirect URI and PKCE verifier; refresh
 * tokens) and end-session (no refresh token is good after it). Its tokens are JWTs with a made-up
 * signature, carrying the claims the app reads. Its state is held in memory; client ids and
 * secrets are not checked.
 *
 * Run alone: java cloudserver.SignInServer <port> <user-mail> <primary-domain> [domain ...]
 */
package cloudserver;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SignInServer {
    /** The issuer the app expects. */
    public static final String ISSUER = "https://auth.provider.example";

    /** The issuer of the tokens issued from now on. */
    public volatile String issuer = ISSUER;
    /** The lifetime of the access tokens issued from now on. */
    public volatile long accessTokenSeconds = 3600;

    private final HttpsServer server;
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private String nextMail;
    private String[] nextDomains;

    /** What a code or a refresh token was given for. */
    static final class Grant {
        String mail, clientId, redirectUri, nonce, challenge;
        String[] domains;
    }

    static final String HOST = "signin.vendor.example";

    private SignInServer(int port) throws Exception {
        // Bound to the address the hosts setting gives the sign-in host, so that runs on this
        // machine with their own hosts files don't share the port.
        server = CloudServer.https(new InetSocketAddress(InetAddress.getByName(HOST), port));
        server.createContext("/connect/", this::handle);
    }

    public static SignInServer start(int port) throws Exception {
        SignInServer signIn = new SignInServer(port);
        signIn.server.start();
        return signIn;
    }

    public static void main(String[] args) throws Exception {
        SignInServer signIn = start(Integer.parseInt(args[0]));
        signIn.signsIn(args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("sign-in service on https://127.0.0.1:" + signIn.server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    /** The user signed in at the next authorizations, and the domains of the tokens, the first one primary. */
    public synchronized void signsIn(String mail, String... domains) {
        nextMail = mail;
        nextDomains = domains;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String location = null;
        CloudServer.Reply reply;
        try {
            Map<String, String> params = CloudServer.query(exchange.getRequestURI().getRawQuery());
            params.putAll(CloudServer.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            switch (exchange.getRequestURI().getPath()) {
                case "/connect/authorize":
                    location = authorize(params);
                    reply = CloudServer.text(302, "");
                    break;
                case "/connect/token":
                    reply = token(params);
                    break;
                case "/connect/endsession":
                    // Every session ends: there is one user at a time here.
                    synchronized (this) {
                        refreshTokens.clear();
                    }
                    location = params.get("post_logout_redirect_uri");
                    if (location != null && params.containsKey("state")) {
                        location += "?state=" + URLEncoder.encode(params.get("state"), "UTF-8");
                    }
                    reply = CloudServer.text(location != null ? 302 : 200, "Signed out");
                    break;
                default:
                    reply = CloudServer.text(404, "No such endpoint");
            }
        } catch (Exception e) {
            reply = CloudServer.text(500, String.valueOf(e));
        }
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        CloudServer.send(exchange, reply);
    }

    /** Signs the next user in at once: the redirect to the client, with a new code. */
    private synchronized String authorize(Map<String, String> params) throws IOException {
        Grant grant = new Grant();
        grant.mail = nextMail;
        grant.domains = nextDomains;
        grant.clientId = params.get("client_id");
        grant.redirectUri = params.get("redirect_uri");
        grant.nonce = params.get("nonce");
        grant.challenge = params.get("code_challenge");
        String code = UUID.randomUUID().toString();
        codes.put(code, grant);
        return grant.redirectUri + "?code=" + code + "&state=" + URLEncoder.encode(params.get("state"), "UTF-8");
    }

    private synchronized CloudServer.Reply token(Map<String, String> params) throws Exception {
        String grantType = String.valueOf(params.get("grant_type"));
        Grant grant;
        if (grantType.equals("authorization_code")) {
            grant = codes.remove(params.get("code"));
            if (grant == null || !grant.redirectUri.equals(params.get("redirect_uri"))
                    || grant.challenge != null && !grant.challenge.equals(s256(params.getOrDefault("code_verifier", "")))) {
                return error("invalid_grant");
            }
        } else if (grantType.equals("refresh_token")) {
            grant = refreshTokens.get(params.get("refresh_token"));
            if (grant == null) {
                return error("invalid_grant");
            }
        } else {
            return error("unsupported_grant_type");
        }
        long now = System.currentTimeMillis() / 1000;
        String accessToken = jwt(grant, now, now + accessTokenSeconds, null);
        String idToken = jwt(grant, now, now + 3600, grantType.equals("authorization_code") ? grant.nonce : null);
        String refreshToken = grantType.equals("authorization_code") ? UUID.randomUUID().toString() : null;
        if (refreshToken != null) {
            refreshTokens.put(refreshToken, grant);
        }
        return CloudServer.json(200, g -> {
            g.writeStartObject();
            g.writeStringField("access_token", accessToken);
            g.writeStringField("token_type", "Bearer");
            g.writeNumberField("expires_in", accessTokenSeconds);
            g.writeStringField("id_token", idToken);
            if (refreshToken != null) {
                g.writeStringField("refresh_token", refreshToken);
            }
            g.writeEndObject();
        });
    }

    private static CloudServer.Reply error(String error) throws IOException {
        return CloudServer.json(400, g -> {
            g.writeStartObject();
            g.writeStringField("error", error);
            g.writeEndObject();
        });
    }

    /** A token of the grant's user: the claims of an ID token and those the app reads. */
    private String jwt(Grant grant, long now, long expiry, String nonce) throws IOException {
        ByteArrayOutputStream claims = new ByteArrayOutputStream();
        try (JsonGenerator g = new JsonFactory().createGenerator(claims)) {
            g.writeStartObject();
            g.writeStringField("iss", issuer);
            g.writeStringField("sub", grant.mail);
            g.writeStringField("aud", grant.clientId);
            g.writeNumberField("iat", now);
            g.writeNumberField("exp", expiry);
            g.writeStringField("jti", UUID.randomUUID().toString());
            if (nonce != null) {
                g.writeStringField("nonce", nonce);
            }
            g.writeStringField("mail", grant.mail);
            g.writeStringField("device_id", "device-1");
            g.writeStringField("primary_domain", grant.domains[0]);
            g.writeArrayFieldStart("domains");
            for (int i = 1; i < grant.domains.length; i++) {
                g.writeString(grant.domains[i]);
            }
            g.writeEndArray();
            g.writeEndObject();
        }
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.toByteArray()) + ".c2ln";
    }

    private static String s256(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
