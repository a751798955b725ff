package com.fenrilix.clouddrive.ui.login;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import app.auth.AuthStateManager;
import app.dispatch.DispatchRunnable;
import app.session.LogInEvent;
import app.token.TokenExchangeCallback;

import com.fenrilix.clouddrive.service.MainThreadBus;
import com.fenrilix.clouddrive.service.PincodeLockCallbacks;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.procloud.R;

import net.openid.appauth.Preconditions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import net.openid.appauth.TokenRequest;

/**
 * Receives the authorization redirect, exchanges the code for tokens, and moves on to the file
 * browser once a LogInEvent arrives.
 */
public final class LoadingActivity extends AppCompatActivity {
    public AuthStateManager authStateManager;
    public final MainThreadBus mainBus = ServiceGlobals.mainBus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_screen);
        authStateManager = AuthStateManager.getInstance(this);

        if (getIntent() != null) {
            String action = getIntent().getAction();
            // Only this action starts the token flow. Any other launch just shows the loading
            // layout.
            if (action != null && action.equals("com.fenrilix.androidclient.HANDLE_AUTHORIZATION_RESPONSE")) {
                Intent intent = getIntent();
                Preconditions.checkNotNull(intent, "dataIntent must not be null");

                // Authorization response delivered with the redirect intent
                net.openid.appauth.AuthorizationResponse resp;
                // A missing extra gives null. An extra that is present but not valid JSON throws
                // IllegalArgumentException and aborts onCreate.
                if (!intent.hasExtra("net.openid.appauth.AuthorizationResponse")) {
                    resp = null;
                } else {
                    try {
                        String responseJson = intent.getStringExtra("net.openid.appauth.AuthorizationResponse");
                        resp = net.openid.appauth.AuthorizationResponse.jsonDeserialize(new JSONObject(responseJson));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException("Intent contains malformed auth response", e);
                    }
                }

                // Authorization error delivered with the redirect intent
                net.openid.appauth.AuthorizationException ex;
                if (!intent.hasExtra("net.openid.appauth.AuthorizationException")) {
                    ex = null;
                } else {
                    try {
                        String exceptionJson = intent.getStringExtra("net.openid.appauth.AuthorizationException");
                        // An empty exception extra fails this check instead of being treated as
                        // absent.
                        Preconditions.checkNotEmpty(exceptionJson, "jsonStr cannot be null or empty");
                        ex = net.openid.appauth.AuthorizationException.fromJson(new JSONObject(exceptionJson));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException("Intent contains malformed exception data", e);
                    }
                }

                // Either value, or both, may be null here.
                net.openid.appauth.AuthState authState = new net.openid.appauth.AuthState(resp, ex);
                authState.update(resp, ex);

                // The code exchange runs only when a response arrived. An error-only redirect
                // triggers nothing further from this screen.
                if (resp != null) {
                    timber.log.Timber.d("Handled Authorization Response");
                    net.openid.appauth.AuthorizationService service = new net.openid.appauth.AuthorizationService(this);
                    net.openid.appauth.ClientSecretBasic auth = new net.openid.appauth.ClientSecretBasic("secret");

                    // Build the token request exchanging the authorization code
                    Map tokenExchParams = Collections.emptyMap();
                    Preconditions.checkNotNull(tokenExchParams, "additionalExchangeParameters cannot be null");
                    // Without an authorization code no request can be built, so this fails before
                    // any request field is read.
                    if (resp.authorizationCode == null) {
                        throw new IllegalStateException("authorizationCode not available for exchange request");
                    }
                    net.openid.appauth.AuthorizationRequest req = resp.request;
                    net.openid.appauth.AuthorizationServiceConfiguration configuration = req.configuration;
                    String clientId = req.clientId;
                    Objects.requireNonNull(configuration);
                    Preconditions.checkNotEmpty(clientId, "clientId cannot be null or empty");
                    Preconditions.checkNotEmpty("authorization_code", "grantType cannot be null or empty");
                    Uri redirectUri = resp.request.redirectUri;
                    if (redirectUri != null) {
                        Preconditions.checkNotNull(redirectUri.getScheme(), "redirectUri must have a scheme");
                    }

                    String codeVerifier = resp.request.codeVerifier;
                    if (codeVerifier != null) {
                        net.openid.appauth.CodeVerifierUtil.checkCodeVerifier(codeVerifier);
                    }

                    String authorizationCode = resp.authorizationCode;
                    if (authorizationCode != null) {
                        Preconditions.checkNotEmpty(authorizationCode, "authorization code must not be empty");
                    }

                    String nonce = resp.request.nonce;
                    // An empty value is normalised to null so the request never carries an empty
                    // string.
                    if (TextUtils.isEmpty(nonce)) {
                        nonce = null;
                    }

                    // The code exchange requires both a code and a redirect URI. A missing
                    // redirect throws instead of sending an incomplete request.
                    Preconditions.checkNotNull(authorizationCode, "authorization code must be specified for grant_type = authorization_code");
                    if (redirectUri == null) {
                        throw new IllegalStateException("no redirect URI specified on token request for code exchange");
                    }

                    // The result arrives asynchronously in TokenExchangeCallback, which is given
                    // authState, this activity and the service.
                    service.performTokenRequest(new TokenRequest.Builder(configuration, clientId).setNonce(nonce).setGrantType("authorization_code").setRedirectUri(redirectUri).setAuthorizationCode(authorizationCode).setCodeVerifier(codeVerifier).setAdditionalParameters(tokenExchParams).build(), auth, new TokenExchangeCallback(authState, this, service));
                }
            }
        }

    }

    /**
     * Bus handler. It fires only while the activity is registered, between onResume and onPause.
     */
    @Subscribe
    public final void onLogInSuccess(LogInEvent e) {
        Intent intent = new Intent(this, FileBrowserActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The pause time is recorded before the file browser is started 1500 ms later by
        // DispatchRunnable.
        PincodeLockCallbacks.instance.recordPauseTime();
        (new Handler()).postDelayed(new DispatchRunnable(this, intent), 1500L);
    }

    @Override
    public void onPause() {
        // Registration is paired with onResume, so this screen listens only while in the
        // foreground.
        this.mainBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mainBus.register(this);
    }
}
