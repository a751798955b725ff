package app.token;

import android.app.Activity;

import com.fenrilix.clouddrive.service.ServiceGlobals;

import app.auth.AuthStateManager;
import app.session.LogInEvent;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;
import timber.log.Timber;

/**
 * Takes the answer to the code exchange: the tokens are stored with the auth state and a
 * LogInEvent is posted; a refused exchange is only logged. The service is done with either way.
 */
public final class TokenExchangeCallback implements AuthorizationService.TokenResponseCallback {

	public final AuthState authState;
	public final Activity activity;
	public final AuthorizationService service;

	public TokenExchangeCallback(AuthState authState, Activity activity, AuthorizationService service) {
		this.authState = authState;
		this.activity = activity;
		this.service = service;
	}

	@Override
	public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
		service.dispose();
		authState.update(response, ex);
		if (response == null) {
			Timber.e(ex, "Token exchange failed");
			return;
		}
		AuthStateManager.getInstance(activity).replace(authState);
		ServiceGlobals.mainBus.post(new LogInEvent());
	}
}
