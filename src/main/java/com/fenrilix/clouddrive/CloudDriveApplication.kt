/*
 * Sets up shared networking, sign-in handling and background services when the process starts, and
 * keeps one REST client per file-cache URL and per gateway domain. onCreate builds a single
 * OkHttpClient with a disk cache, timeouts, HTTP/1.1 and an interceptor that puts a fresh bearer
 * token on each network request. The two register methods build their adapters on that client, so
 * they rely on onCreate having run first. The interceptor checks the access token's issuer and, on
 * a mismatch or a refresh error, calls logout on the current activity. logout ends the session,
 * resets the stored auth state and settings, and posts a LogoutEvent on the shared bus.
 */
package com.fenrilix.clouddrive

import timber.log.Timber

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import app.auth.AuthStateManager
import app.auth.AuthUrls
import com.fenrilix.clouddrive.api.FenriLixClientFileApi
import com.fenrilix.clouddrive.api.FenriLixClientGatewayApi
import com.fenrilix.clouddrive.service.ClientGateway
import com.fenrilix.clouddrive.service.CrashReportingToggle
import com.fenrilix.clouddrive.service.DownloadService
import com.fenrilix.clouddrive.service.FileProcessorManager
import com.fenrilix.clouddrive.service.MainThreadBus
import com.fenrilix.clouddrive.service.MaintenanceService
import com.fenrilix.clouddrive.service.MediaImportService
import com.fenrilix.clouddrive.service.MetadataSyncEngine
import com.fenrilix.clouddrive.service.NetworkStateCallback
import com.fenrilix.clouddrive.service.PincodeLockCallbacks
import com.fenrilix.clouddrive.service.RequestDispatcher
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.clouddrive.service.SignalRSyncEngine
import com.fenrilix.clouddrive.service.VirtualFileSync
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity
import com.squareup.okhttp.Cache
import com.squareup.okhttp.Interceptor
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Protocol
import com.squareup.okhttp.Response
import converter.JsonConverter
import deviceevents.LogoutEvent
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientSecretBasic
import net.openid.appauth.EndSessionRequest
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap
import com.auth0.android.jwt.JWT
import retrofit.RestAdapter
import retrofit.client.OkClient
import app.settings.AppSettings
import app.fileimport.UploadManager
import app.events.dispatch.MediaFileManager
import app.events.dispatch.TargetNames
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * isIssuerChanged compares this build target name against fixed names, and onCreate checks it
 * against TargetNames.businessTargets.
 */
private const val TARGET_NAME = "businessdrive"

class CloudDriveApplication : Application() {

    /**
     * One ClientGateway per domain, filled by registerGatewayDomain and keyed by the bare domain.
     */
    val gatewayServices = ArrayMap<String, ClientGateway>()
    /**
     * One VirtualFileSync per file-cache URL, keyed by the full https URL passed to
     * registerFileCacheUrl.
     */
    val fileCacheServices = ArrayMap<String, VirtualFileSync>()
    /**
     * DomainAuthInterceptor logs out from this activity; while it is null, an issuer change or a
     * refresh error logs nobody out.
     */
    var currentActivity : AppCompatActivity? = null

    /**
     * A null URL fails at the !! with a NullPointerException before the scheme check runs.
     */
    fun registerFileCacheUrl(fileCacheUrl: String?) {

        if(!fileCacheUrl!!.startsWith("https://")){
            throw IllegalArgumentException("fileCacheUrl must start with https://")
        }

        // indexOfKey gives a negative value when the key is absent, so a repeated URL keeps the
        // service from its first registration.
        val clientFileServiceIndex = fileCacheServices.indexOfKey(fileCacheUrl)
        if (clientFileServiceIndex >= 0) {
            // already exists
            return
        }

        Timber.d("Creating new clientFileService for fileCacheUrl: %s", fileCacheUrl)

        // The adapter sends its calls through the shared okHttpClient, so they get the auth
        // interceptor, the cache and the timeouts set in onCreate.
        val clientFileAdapter = RestAdapter.Builder()
                .setClient(OkClient(okHttpClient))
                .setConverter(JsonConverter())
                .setEndpoint(fileCacheUrl)
                .build()

        val clientFileApi = clientFileAdapter.create(FenriLixClientFileApi::class.java)
        val clientFileDAO = VirtualFileSync(this, clientFileApi, fileCacheUrl)

        fileCacheServices.put(fileCacheUrl, clientFileDAO)
    }


    fun registerGatewayDomain(domain: String?) {
        val index = gatewayServices.indexOfKey(domain)
        if (index >= 0) {
            // already exists
            return
        }

        Timber.d("Creating new clientGatewayService for domain: %s", domain)

        val endpoint = "https://" + "clientgateway." + domain

        val clientGatewayAdapter = RestAdapter.Builder()
                .setClient(OkClient(okHttpClient))
                .setConverter(JsonConverter())
                .setEndpoint(endpoint)
                .build()

        val clientGatewayDAO = clientGatewayAdapter.create(FenriLixClientGatewayApi::class.java)
        val clientGatewayService = ClientGateway(clientGatewayDAO, domain!!)
        gatewayServices.put(domain, clientGatewayService)
    }

    @JvmField
    val domainCacheUrls = ArrayMap<String, List<String>>()

    fun getFileCacheUrl(domain: String?): String {
        return domain?.let { domainCacheUrls.getOrDefault(it, null) }?.takeIf{it.size > 0}?.get(0) ?: ("filecache01.$domain")
    }

    /**
     * Stays null until onCreate builds it.
     */
    @JvmField
    var okHttpClient: OkHttpClient? = null

    /**
     * It is added as a network interceptor, so it runs for requests that reach the network and not
     * for responses served from the cache.
     */
    inner class DomainAuthInterceptor(val authService: AuthorizationService) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {

            Timber.e("Intercepting request %s ", chain.request().url().toString())

            // A one-element array lets the anonymous callback hand its token back to this method
            // after the latch opens.
            val token = arrayOfNulls<String>(1)

            try {
                val authState = authStateManager!!.getCurrent()
                val idTokenHint = authState.idToken
                val clientSecret = ClientSecretBasic("CLIENT_SECRET_PLACEHOLDER")

                // The latch blocks this OkHttp thread until the callback has run, which turns the
                // asynchronous refresh into a blocking call.
                val latch = CountDownLatch(1)

                val tokenId = authState.accessToken

                if (tokenId != null) {
                    // A null result, meaning the token could not be decoded, takes no action here.
                    // A change with no current activity also goes on to the refresh.
                    this.isIssuerChanged(tokenId)?.let { isChanged ->
                        if (isChanged) {
                            // Log out
                            Timber.e("Domain authority changed. Logging out")
                            currentActivity?.apply {
                                logout(this, idTokenHint, false)
                                // Because apply is inline, this return leaves intercept itself.
                                // The request is sent without the Authorization header being
                                // replaced.
                                return chain.proceed(chain.request().newBuilder().build())
                            }
                        }
                    }
                }

                // This uses the current access token if it is still valid; otherwise it refreshes
                // the token first, using clientSecret to authenticate the client.
                authState.performActionWithFreshTokens(authService, clientSecret, object : AuthState.AuthStateAction {

                    override fun execute(at: String?, idToken: String?, ex: AuthorizationException?) {
                        // On failure it logs out with isError set to true, which ends the session
                        // in a browser, and still opens the latch so that the waiting thread
                        // resumes.
                        if (ex != null) {
                            Timber.e("Error %s", ex.toString())

                            currentActivity?.apply {
                                logout(this, idTokenHint, true)
                            }

                            latch.countDown()
                            return
                        }
                        token[0] = at
                        Timber.e("Assigned new AT to string")
                        latch.countDown()
                    }
                })

                // There is no timeout, so the request thread waits for as long as the callback
                // takes.
                latch.await()

            } catch (ie: InterruptedException) {
                ie.printStackTrace()
            }
            val tokenHeader = "bearer " + token[0]

            Timber.d("Returning with appended header")

            Timber.d("Header to add")
            val request = chain.request()

            // Removing the header first means the request carries exactly one Authorization
            // header.
            val newRequest = request.newBuilder().removeHeader("Authorization").addHeader("Authorization", tokenHeader).build()
            return chain.proceed(newRequest)
        }

        // This method will return true if a domain changed
        // in the token, false if not and null if there was an error
        fun isIssuerChanged(idToken: String): Boolean? {
            return try {
                val parser = JWT(idToken)
                // With TARGET_NAME set to "businessdrive", none of the named branches match, so
                // the final else value is the expected issuer.
                val expectedIssuer = if (TARGET_NAME == "tenantalpha") {
                    "https://domainauth.tenantalpha.example"
                } else if(TARGET_NAME == "tenantbeta") {
                    "https://domainauth.tenantzeta.example"
                } else if(TARGET_NAME == "tenantgamma") {
                    "https://domainauth.tenantgamma.example"
                } else if(TARGET_NAME == "tenantdelta") {
                    "https://domainauth.tenanteta.example"
                } else if(TARGET_NAME == "tenantepsilon") {
                    "https://domainauth.tenanttheta.example"
                } else {
                    "https://auth.provider.example"
                }
                // Equality is checked on plain strings; an issuer that comes back null also counts
                // as changed, because null never equals the expected string.
                val issuer = parser.getClaim("iss").asString()
                (issuer != expectedIssuer)
            } catch (ex: Exception) {
                // Decoding failed, the result is unknown
                Timber.e("Error decoding JWT payload: %s", ex.toString())
                null
            }
        }
    }

    /**
     * Without an id token, the method returns before it clears any state or finishes the activity.
     */
    fun logout(activity: Activity, idToken: String?, isError: Boolean) {
        Timber.e("Starting logout process from activity: %s", activity.localClassName);
        if(idToken == null) {
            // No idToken
            return;
        }

        // On error, open a browser to logout from authorization server
        if(!isError) {
            // When there is no error, this skips the server end-session call and reopens
            // FileBrowserActivity in a fresh task. NEW_TASK is needed because startActivity is
            // called on the Application context.
            val intent = Intent(activity, FileBrowserActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            // All three endpoints hang off AuthUrls.getAuthBaseUrl(), so a base of B gives
            // B/connect/authorize, B/connect/token and B/connect/endsession.
            val authorizationUri = Uri.parse(AuthUrls.getAuthBaseUrl() + "/connect/authorize")
            val tokenUri = Uri.parse(AuthUrls.getAuthBaseUrl() + "/connect/token")
            val endSessionUri = Uri.parse(AuthUrls.getAuthBaseUrl() + "/connect/endsession")
            val redirectUri = Uri.parse("com.fenrilix.clouddrive:/oauth2callback")

            // Create Authorization Configuration
            val authorizationServiceConfiguration = AuthorizationServiceConfiguration(
                    authorizationUri, tokenUri, null, endSessionUri)
            // An empty map, so the end-session request adds no extra parameters.
            val postLogoutRedirectUrl: Map<String, String> = HashMap()
            // The builder checks the id token hint and adds a random state.
            val logoutRequest = EndSessionRequest.Builder(authorizationServiceConfiguration)
                    .setIdTokenHint(idToken).setPostLogoutRedirectUri(redirectUri)
                    .setAdditionalParameters(postLogoutRedirectUrl).build()

            val authService = AuthorizationService(activity)

            val intent = Intent(activity, FileBrowserActivity::class.java)
            // From Android 12 (S), a PendingIntent must state whether it is mutable or immutable;
            // older versions accept 0.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE)
            } else {
                PendingIntent.getActivity(activity, 0, intent, 0)
            }

            // Opens the end-session page in a Custom Tab; when it finishes, the pending intent
            // opens FileBrowserActivity.
            authService.performEndSessionRequest(logoutRequest, pendingIntent, null, authService.createCustomTabsIntentBuilder().build())
        }

        // Clear local AuthState
        AuthStateManager.getInstance(activity).replace(AuthState())

        // Clear local password
        AppSettings.instance.clearPassword()

        // Clear local app settings; a new AppSettings stores a new key and IV and encrypts with them
        AppSettings.instance.userSettings.edit().clear().apply()
        // The preferences are cleared before the new instance is created, so the new key and IV
        // are not mixed with the old encrypted values.
        AppSettings.instance = AppSettings(applicationContext)

        // Notify subscribers of the logout
        ServiceGlobals.mainBus.post(LogoutEvent())

        // Finish the calling activity
        activity.finish();
    }

    /**
     * The same bus object as ServiceGlobals.mainBus, which logout posts to; onCreate registers
     * this Application on it.
     */
    val eventBus: MainThreadBus = ServiceGlobals.mainBus

    /**
     * Set in onCreate; the interceptor reads it with !!.
     */
    var authStateManager: AuthStateManager? = null

    override fun onCreate() {
        super.onCreate()

        // The client must exist before the background services below and before either register
        // method, because all of them take it.
        okHttpClient = OkHttpClient()

        // Install an HTTP cache in the external cache directory.
        try {
            val cacheDir = applicationContext.externalCacheDir
            // 10 * 1024 * 1024 = 10,485,760 bytes; the toLong makes the size a Long. If this step
            // throws, the client runs without a cache.
            val cache = Cache(cacheDir, 10 * 1024 * 1024.toLong())
            okHttpClient!!.setCache(cache)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Setup timeout
        okHttpClient!!.setConnectTimeout(15, TimeUnit.SECONDS)
        okHttpClient!!.setReadTimeout(20, TimeUnit.SECONDS)
        okHttpClient!!.setWriteTimeout(20, TimeUnit.SECONDS)
        // Limits the client to HTTP/1.1 only.
        okHttpClient!!.setProtocols(Arrays.asList<Protocol>(Protocol.HTTP_1_1))

        // This one AuthorizationService serves every token refresh the interceptor performs.
        okHttpClient!!.networkInterceptors().add(DomainAuthInterceptor(AuthorizationService(this)))

        authStateManager = AuthStateManager.getInstance(this)

        // Register for eventbus events
        eventBus.register(this);

        // Setup AppSettings
        AppSettings.instance = AppSettings(applicationContext)

        // Setup MediaFileManager
        MediaFileManager.baseDir = getExternalFilesDir(null)
        MediaFileManager.tempDir = externalCacheDir
        MediaFileManager.cacheDir = cacheDir
        // Copies the external media directories into a mutable list.
        MediaFileManager.pendingFiles = externalMediaDirs.toMutableList()

        // Register simple pincode lock
        PincodeLockCallbacks.instance = PincodeLockCallbacks(this)
        // The singleton is assigned before registerCallbacks, so code reached from that call can
        // read PincodeLockCallbacks.instance.
        PincodeLockCallbacks.instance!!.registerCallbacks()

        // Start all background services
        DownloadService(this, okHttpClient!!)
        UploadManager(this, okHttpClient!!)
        RequestDispatcher(this)
        MaintenanceService(this)
        MediaImportService(applicationContext)
        FileProcessorManager(this)
        MetadataSyncEngine(this)
        SignalRSyncEngine()

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Register for network state changes
        val builder = NetworkRequest.Builder()

        // The builder gets no added constraints before this network callback is registered.
        connectivityManager.registerNetworkCallback(builder.build(), NetworkStateCallback())

        if (TargetNames.businessTargets.contains(TARGET_NAME)) {
            // The preference is only read and logged here, and defaults to false when it is unset.
            val isCrashReportingEnabled = CrashReportingToggle().settings.getCrashReportPreferences().getBoolean("IS_CRASH_REPORTING_ENABLED", false)
            Timber.e("Crash reporting enabled: %s", isCrashReportingEnabled)
        }
    }
}
