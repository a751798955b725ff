package com.fenrilix.clouddrive.ui.folders

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import app.auth.AuthStateManager
import app.auth.AuthUrls
import app.ui.BaseActivity
import com.fenrilix.procloud.R
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

/** No client id is named elsewhere in the app. */
private const val CLIENT_ID = "clouddrive-android"

/**
 * The main screen: the shares and folders of the signed-in user.
 */
class FileBrowserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // As on the other screens, the status bar is set up before BaseActivity adjusts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = getColor(R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        super.onCreate(savedInstanceState)
        if (!AuthStateManager.getInstance(this).getCurrent().isAuthorized) {
            signIn()
        }
    }

    /**
     * Opens the sign-in page in the browser; LoadingActivity takes the answer. This screen closes,
     * to be started again once the user is signed in.
     */
    private fun signIn() {
        val configuration = AuthorizationServiceConfiguration(
                Uri.parse(AuthUrls.getAuthBaseUrl() + "/connect/authorize"), Uri.parse(AuthUrls.getAuthBaseUrl() + "/connect/token"),
                null, Uri.parse(AuthUrls.getAuthBaseUrl() + "/connect/endsession"))
        val request = AuthorizationRequest.Builder(configuration, CLIENT_ID, ResponseTypeValues.CODE,
                Uri.parse("com.fenrilix.clouddrive:/oauth2callback")).setScope("openid offline_access").build()
        // LoadingActivity is named by its class name until it compiles.
        val intent = Intent("com.fenrilix.androidclient.HANDLE_AUTHORIZATION_RESPONSE")
                .setClassName(this, "com.fenrilix.clouddrive.ui.login.LoadingActivity")
        // The response is filled into the intent, so from Android 12 (S) it must be mutable.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, intent, 0)
        }
        val service = AuthorizationService(this)
        service.performAuthorizationRequest(request, pendingIntent)
        service.dispose()
        finish()
    }

    companion object {
        /** While set, single-share syncs pushed by the server are ignored. */
        @JvmField
        @Volatile
        var shareSyncBlocked = false
    }
}
