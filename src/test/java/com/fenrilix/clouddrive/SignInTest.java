package com.fenrilix.clouddrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.auth0.android.jwt.JWT;
import com.fenrilix.clouddrive.ui.PincodeActivity;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.login.LoadingActivity;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import app.auth.AuthStateManager;
import app.session.LogInEvent;
import cloudserver.SignInServer;
import deviceevents.LogoutEvent;
import timber.log.Timber;

/** Sign-in through the stand-in (J8), the bearer token on every request (J2) and logout (J10). */
public class SignInTest extends CloudTestCase {
    private final List<Throwable> logged = new CopyOnWriteArrayList<>();
    /**
     * Keeps only log calls that carry a throwable, which is how a failed token exchange is
     * observed.
     */
    private final Timber.Tree tree = new Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            if (t != null) {
                logged.add(t);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        startServers();
        Timber.plant(tree);
        record();
    }

    /**
     * The sign-in server is static and shared by all tests, so any setting a test changes is put
     * back here.
     */
    @After
    public void tearDown() throws Exception {
        Timber.uproot(tree);
        signInServer().accessTokenSeconds = 3600;
        signInServer().issuer = SignInServer.ISSUER;
    }

    private AuthState current() {
        return AuthStateManager.getInstance(app).getCurrent();
    }

    /** A request through the app's shared client, made off the main thread. */
    private Response call() throws Exception {
        Request request = new Request.Builder().url("https://clientgateway." + cloud.domain() + "/api/client/fullprofile").build();
        // The request runs on its own thread while waitFor keeps the main looper going.
        // Main-thread work that the request triggers, such as a logout, can therefore run in the
        // meantime.
        FutureTask<Response> call = new FutureTask<>(() -> app.okHttpClient.newCall(request).execute());
        new Thread(call).start();
        waitFor(call::isDone);
        return call.get();
    }

    @Test
    public void aCodeIsExchangedForTokensOnce() throws Exception {
        Intent response = authorize(MAIL, cloud.domain());
        LoadingActivity loading = exchange(response).get();
        waitFor(() -> main.last(LogInEvent.class) != null);
        // Advances the main looper by 1.5 s so that work the app posts with a delay has run before
        // the started screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(FileBrowserActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertTrue(loading.isFinishing());
        AuthState stored = current();
        assertTrue(stored.isAuthorized());
        assertEquals(MAIL, new JWT(stored.getAccessToken()).getClaim("mail").asString());

        // The same response carries the same code a second time. The server refuses it with
        // invalid_grant, and the stored state and the single LogInEvent stay unchanged.
        exchange(response);
        waitFor(() -> !logged.isEmpty());
        assertEquals("invalid_grant", ((AuthorizationException) logged.get(0)).error);
        assertSame(stored, current());
        assertEquals(1, main.events.stream().filter(e -> e instanceof LogInEvent).count());
    }

    @Test
    public void aRedirectWithAnErrorExchangesNothing() throws Exception {
        AuthStateManager.getInstance(app).replace(new AuthState());
        // An ACCESS_DENIED error arrives in place of a code. Nothing is stored, no LogInEvent is
        // posted and no screen is started.
        Intent denied = new Intent("com.fenrilix.androidclient.HANDLE_AUTHORIZATION_RESPONSE")
                .putExtras(AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent());
        LoadingActivity loading = exchange(denied).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(current().isAuthorized());
        assertNull(main.last(LogInEvent.class));
        assertNull(shadowOf(loading).getNextStartedActivity());
    }

    @Test
    public void requestsCarryTheAccessTokenRefreshedWhenExpired() throws Exception {
        signIn(MAIL, cloud.domain());
        String token = current().getAccessToken();
        Response response = call();
        assertEquals(200, response.code());
        // networkResponse().request() is the request as sent, after the client has added the
        // header, not the one built in call.
        assertEquals("bearer " + token, response.networkResponse().request().header("Authorization"));

        // A lifetime of 0 s makes the next token expired on arrival, so the following call must
        // refresh it first.
        signInServer().accessTokenSeconds = 0;
        signIn(MAIL, cloud.domain());
        String expired = current().getAccessToken();
        response = call();
        assertEquals(200, response.code());
        assertNotEquals(expired, current().getAccessToken());
        assertEquals("bearer " + current().getAccessToken(), response.networkResponse().request().header("Authorization"));
    }

    @Test
    public void aTokenOfAnotherIssuerSignsOut() throws Exception {
        // Sign-in still completes with a token from another issuer. Only the request that follows
        // is expected to go out without a token and sign the user out.
        signInServer().issuer = "https://other.provider.example";
        signIn(MAIL, cloud.domain());
        PincodeActivity screen = Robolectric.buildActivity(PincodeActivity.class,
                PincodeActivity.Companion.createIntent(app, PincodeActivity.Flow.UNLOCK)).setup().get();

        Response response = call();
        assertNull(response.networkResponse().request().header("Authorization"));
        assertFalse(current().isAuthorized());
        waitFor(() -> main.last(LogoutEvent.class) != null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedRefreshSignsOutInTheBrowser() throws Exception {
        signInServer().accessTokenSeconds = 0;
        signIn(MAIL, cloud.domain());
        // Ending the session at the sign-in service makes the next refresh refused. The call is
        // then expected to sign out and start a new authorization in the browser.
        HttpURLConnection elsewhere = (HttpURLConnection) new URL("https://signin.vendor.example/connect/endsession").openConnection();
        assertEquals(200, elsewhere.getResponseCode());
        PincodeActivity screen = Robolectric.buildActivity(PincodeActivity.class,
                PincodeActivity.Companion.createIntent(app, PincodeActivity.Flow.UNLOCK)).setup().get();

        call();
        waitFor(() -> main.last(LogoutEvent.class) != null);
        assertFalse(current().isAuthorized());
        assertTrue(screen.isFinishing());
        assertEquals(AuthorizationManagementActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutConfirmedInTheSettingsMenuSignsOutAndWipes() throws Exception {
        signIn(MAIL, cloud.domain());
        // After logout the browser finishes and starts a new file browser.
        FileBrowserActivity browser = logOutInTheSettingsMenu();

        assertFalse(current().isAuthorized());
        assertTrue(main.last(LogoutEvent.class) != null);
        assertTrue(browser.isFinishing());
        assertEquals(FileBrowserActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }
}
