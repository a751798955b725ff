package com.fenrilix.clouddrive;

import android.net.Uri;
import android.util.Base64;

import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.squareup.otto.Subscribe;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.GrantTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.junit.After;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.auth.AuthStateManager;
import cloudserver.CloudServer;
import events.MetadataSyncFinishedEvent;
import sync.MetadataSyncRequest;

/**
 * A test against the cloud-server stand-in (stubs/server), started once for all tests, with the
 * user signed in: the app holds an access token whose claims name the stand-in's domain.
 */
public abstract class CloudTestCase extends AppTestCase {
    protected static final String MAIL = "ann@example.com";
    protected static CloudServer cloud;
    protected static CloudServer other;

    /** Collects what is posted on a bus, by type. */
    public static final class Recorder {
        public final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(Object event) {
            events.add(event);
        }

        public <T> T last(Class<T> type) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (type.isInstance(events.get(i))) {
                    return type.cast(events.get(i));
                }
            }
            return null;
        }
    }

    protected final Recorder main = new Recorder();
    protected final Recorder sync = new Recorder();

    protected static synchronized void startServers() throws Exception {
        if (cloud == null) {
            cloud = CloudServer.start(0, "cloud.test:*");
            other = CloudServer.start(0, "other.test:*");
        }
    }

    /** Signs the user in with a token for the given domains, the first one primary. */
    protected void signIn(String mail, String... domains) {
        StringBuilder claims = new StringBuilder("{\"iss\":\"https://auth.provider.example\",\"mail\":\"")
                .append(mail).append("\",\"device_id\":\"device-1\",\"primary_domain\":\"").append(domains[0]).append('"');
        if (domains.length > 1) {
            claims.append(",\"domains\":[");
            for (int i = 1; i < domains.length; i++) {
                claims.append(i > 1 ? "," : "").append('"').append(domains[i]).append('"');
            }
            claims.append(']');
        }
        claims.append('}');
        String token = part("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".c2ln";
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse("https://signin.vendor.example/connect/authorize"), Uri.parse("https://signin.vendor.example/connect/token"));
        TokenRequest request = new TokenRequest.Builder(config, "client")
                .setGrantType(GrantTypeValues.REFRESH_TOKEN).setRefreshToken("refresh").build();
        TokenResponse response = new TokenResponse.Builder(request).setTokenType("Bearer").setAccessToken(token)
                .setIdToken(token).setAccessTokenExpirationTime(System.currentTimeMillis() + 3_600_000L).build();
        AuthState state = new AuthState();
        state.update(response, null);
        AuthStateManager.getInstance(app).replace(state);
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Registers the recorders on both buses; the device gets an id, as a real one has. */
    protected void record() {
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");
        ServiceGlobals.mainBus.register(main);
        ServiceGlobals.syncBus.register(sync);
    }

    /** Runs a forced metadata sync of every domain of the token and waits for its end. */
    protected void syncAll() throws InterruptedException {
        syncThrough(new MetadataSyncRequest(true));
    }

    /** Posts a sync request on the sync bus and waits for the sync it starts to end. */
    protected void syncThrough(Object request) throws InterruptedException {
        int before = countFinished();
        ServiceGlobals.syncBus.post(request);
        waitFor(() -> countFinished() > before);
    }

    private int countFinished() {
        int n = 0;
        for (Object e : sync.events) {
            if (e instanceof MetadataSyncFinishedEvent) {
                n++;
            }
        }
        return n;
    }

    /**
     * A change pushed to the app is caught up once the engine's 2 s debounce is over: that
     * catch-up ends before the next test starts.
     */
    @After
    public void settlePushes() throws InterruptedException {
        long left = Math.max(cloud == null ? 0 : cloud.lastPush(), other == null ? 0 : other.lastPush()) + 2_500 - System.currentTimeMillis();
        if (left > 0) {
            Thread.sleep(left);
        }
        waitFor(() -> sync.events.lastIndexOf(sync.last(MetadataSyncFinishedEvent.class))
                >= sync.events.lastIndexOf(sync.last(events.ShareSyncEvent.class)));
    }
}
