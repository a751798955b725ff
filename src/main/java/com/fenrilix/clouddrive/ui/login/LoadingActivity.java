package com.fenrilix.clouddrive.ui.login;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.auth.AuthStateManager;
import app.dispatch.DispatchRunnable;
import app.session.LogInEvent;
import app.token.TokenExchangeCallback;

import com.fenrilix.clouddrive.service.MainThreadBus;
import com.fenrilix.clouddrive.service.PincodeLockCallbacks;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.procloud.R;

import d.g_2;

import app.appcompat.h_2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import x7.m_2;

/**
 * Receives the authorization redirect, exchanges the code for tokens, and moves on to the file
 * browser once a LogInEvent arrives.
 */
public final class LoadingActivity extends h_2 {
    public AuthStateManager authClient;
    public final MainThreadBus activityTracker = ServiceGlobals.mainBus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView().setSystemUiVisibility(2054);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_screen);
        authClient = AuthStateManager.Companion.get(this);

        if (getIntent() != null) {
            String action = getIntent().getAction();
            // Only this action starts the token flow. Any other launch just shows the loading
            // layout.
            if (action != null && action.equals("com.fenrilix.androidclient.HANDLE_AUTHORIZATION_RESPONSE")) {
                Intent intent = getIntent();
                g_2.h(intent, "dataIntent must not be null");

                // Authorization response delivered with the redirect intent
                net.openid.appauth.f_2 resp;
                // A missing extra gives null. An extra that is present but not valid JSON throws
                // IllegalArgumentException and aborts onCreate.
                if (!intent.hasExtra("net.openid.appauth.AuthorizationResponse")) {
                    resp = null;
                } else {
                    try {
                        String responseJson = intent.getStringExtra("net.openid.appauth.AuthorizationResponse");
                        resp = net.openid.appauth.f_2.f(new JSONObject(responseJson));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException("Intent contains malformed auth response", e);
                    }
                }

                // Authorization error delivered with the redirect intent
                net.openid.appauth.c_2 ex;
                if (!intent.hasExtra("net.openid.appauth.AuthorizationException")) {
                    ex = null;
                } else {
                    try {
                        String exceptionJson = intent.getStringExtra("net.openid.appauth.AuthorizationException");
                        // An empty exception extra fails this check instead of being treated as
                        // absent.
                        g_2.f(exceptionJson, "jsonStr cannot be null or empty");
                        ex = net.openid.appauth.c_2.e(new JSONObject(exceptionJson));
                    } catch (JSONException e) {
                        throw new IllegalArgumentException("Intent contains malformed exception data", e);
                    }
                }

                // Either value, or both, may be null here.
                net.openid.appauth.b_2 authState = new net.openid.appauth.b_2(resp, ex);
                authState.h(resp, ex);

                // The code exchange runs only when a response arrived. An error-only redirect
                // triggers nothing further from this screen.
                if (resp != null) {
                    c8.a_2.b.d("Handled Authorization Response", new Object[0]);
                    net.openid.appauth.g_2 service = new net.openid.appauth.g_2(this);
                    x7.e_2 auth = new x7.e_2("secret");

                    // Build the token request exchanging the authorization code
                    Map tokenExchParams = Collections.emptyMap();
                    g_2.h(tokenExchParams, "additionalExchangeParameters cannot be null");
                    // Without an authorization code no request can be built, so this fails before
                    // any request field is read.
                    if (resp.d == null) {
                        throw new IllegalStateException("authorizationCode not available for exchange request");
                    }
                    net.openid.appauth.e_2 req = resp.a;
                    net.openid.appauth.h_2 mConfiguration = req.a;
                    String mClientId = req.b;
                    Objects.requireNonNull(mConfiguration);
                    g_2.f(mClientId, "clientId cannot be null or empty");
                    Map mAdditionalParameters = new LinkedHashMap();
                    g_2.f("authorization_code", "grantType cannot be null or empty");
                    Uri redirectUri = resp.a.h;
                    if (redirectUri != null) {
                        g_2.h(redirectUri.getScheme(), "redirectUri must have a scheme");
                    }

                    String codeVerifier = resp.a.l;
                    if (codeVerifier != null) {
                        x7.g_2.a(codeVerifier);
                    }

                    String authorizationCode = resp.d;
                    if (authorizationCode != null) {
                        g_2.f(authorizationCode, "authorization code must not be empty");
                    }

                    Map additionalParameters = x7.a_2.b(tokenExchParams, m_2.k);

                    String uriEncoded = resp.a.k;
                    // An empty value is normalised to null so the request never carries an empty
                    // string.
                    if (TextUtils.isEmpty(uriEncoded)) {
                        uriEncoded = null;
                    }

                    // The code exchange requires both a code and a redirect URI. A missing
                    // redirect throws instead of sending an incomplete request.
                    g_2.h(authorizationCode, "authorization code must be specified for grant_type = authorization_code");
                    if (redirectUri == null) {
                        throw new IllegalStateException("no redirect URI specified on token request for code exchange");
                    }

                    // The result arrives asynchronously in TokenExchangeCallback, which is given
                    // authState, this activity and the service.
                    service.e(new m_2(mConfiguration, mClientId, uriEncoded, "authorization_code", redirectUri, null, authorizationCode, null, codeVerifier, Collections.unmodifiableMap(additionalParameters)), auth, new TokenExchangeCallback(authState, this, service));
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
        intent.addFlags(335544320);
        PincodeLockCallbacks companion = PincodeLockCallbacks.Companion;
        PincodeLockCallbacks pincodeLockCallbacks = PincodeLockCallbacks.instance;
        // The pause time is recorded before the file browser is started 1500 ms later by
        // DispatchRunnable.
        pincodeLockCallbacks.recordPauseTime();
        (new Handler()).postDelayed((Runnable) (new DispatchRunnable(this, intent)), 1500L);
    }

    @Override
    public void onPause() {
        // Registration is paired with onResume, so this screen listens only while in the
        // foreground.
        this.activityTracker.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.activityTracker.register(this);
    }
}
