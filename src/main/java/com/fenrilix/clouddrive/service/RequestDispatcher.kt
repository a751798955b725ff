/*
 * Turns file-operation requests from the sync bus into server-specific events. Each request's root
 * share is resolved to a domain and token, and the domain to a file-cache host; a typed event with
 * the https URL, token and entry is then posted back onto the same bus. If no cache host is known,
 * the request is queued and an authorization sync is started from the stored access token. When
 * MetadataSyncFinishedEvent arrives, queued requests are replayed with retryAuth false, so a
 * second miss reports failure on the main bus instead of looping. While the syncing flag is set,
 * new requests wait in the queue.
 */
package com.fenrilix.clouddrive.service

import androidx.core.util.component1
import androidx.core.util.component2
import android.content.Context
import android.text.TextUtils

import com.auth0.android.jwt.JWT
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe
import events.BatchRequest
import events.SingleRequest
import events.Request
import app.events.model.DeleteVirtualFileRequest
import app.events.model.ErrorHolder
import app.events.model.FailureHolder
import app.events.model.RenameVirtualFileRequest
import app.events.model.CreateNewFolderRequest
import app.events.model.ConvertVirtualFileRequest
import app.events.model.ResultOrError
import app.events.model.LockVirtualFileRequest
import app.events.model.BulkDeleteFailedEvent
import events.LoadDomainsEvent
import events.MetadataSyncFinishedEvent
import sync.MetadataSyncRequest
import app.files.util.ManagedShareQueries
import app.filedb.FileStore2
import timber.log.Timber
import app.settings.AppSettings
import app.auth.AuthStateManager
import com.fenrilix.clouddrive.CloudDriveApplication

import android.net.ConnectivityManager

import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class RequestDispatcher(private val app: CloudDriveApplication) {

    /**
     * The same bus carries incoming requests and the outgoing typed request events.
     */
    private val eventBus: Bus = ServiceGlobals.syncBus
    /**
     * Set by syncAuthorization and cleared only by the sync-finished handler, which then drains
     * the queue.
     */
    private val syncing = AtomicBoolean(false)
    /**
     * Wall-clock time of the last finished sync, 0 until the first one; unforced sync requests
     * within 60 s of it are ignored.
     */
    private val lastSyncTime = AtomicLong(0L)
    /**
     * Filled from bus handlers and drained in onMetadataSyncFinished, hence a concurrent queue.
     */
    private val pendingRequests: ConcurrentLinkedQueue<Request> = ConcurrentLinkedQueue()

    init {
        eventBus.register(this)
    }

    /**
     * The first file decides the root share, and so the domain and token, for the whole batch;
     * files must not be empty.
     */
    private fun processBatchRequest(request: BatchRequest, retryAuth: Boolean) {

        val firstRequest = request.files[0]

        val rootShareId = ManagedShareQueries.resolveRootShareId(app,
            firstRequest.shareId!!, firstRequest.internalName!!)

        val (domain, domainToken) = ManagedShareQueries.getDomainAndToken(app, rootShareId)
        val cacheUrl = app.getFileCacheUrl(domain)

        if (TextUtils.isEmpty(cacheUrl)) {
            if (retryAuth) {
                pendingRequests.add(request)
                syncAuthorization()
            } else {
                //we already retried auth, fail!
                reportFailure(request)
            }
            return
        }

        val url = String.format("https://%s", cacheUrl)

        app.registerFileCacheUrl(url)

        // Only kind 0 (delete) is acted on for batches; other kinds do nothing after the URL is
        // registered.
        if (request.kind == 0) {

            for(fileEntry in request.files) {

                val id = fileEntry.internalName!!

                // Entries no longer in the local store are skipped; each remaining one gets the
                // root share id and its own delete event.
                if(FileStore2.instance.findByInternalName(app, id) != null) {

                    fileEntry.shareId = rootShareId

                    eventBus.post(DeleteVirtualFileRequest(url, domainToken, fileEntry))
                }
            }
        }
    }

    /**
     * Serializes dispatches coming from bus handlers and from the queue drain.
     */
    @Synchronized
    fun dispatch(request: Request, retryAuth: Boolean) {
        if(request is SingleRequest) {
            processSingleRequest(request, retryAuth)
        } else {
            processBatchRequest(request as BatchRequest, retryAuth)
        }
    }

    private fun processSingleRequest(request: SingleRequest, retryAuth: Boolean) {

        val fileEntry = request.entry

        // Single requests resolve the root share from the parent id, while batches use the first
        // file's internal name.
        val rootShareId = ManagedShareQueries.resolveRootShareId(app, fileEntry.shareId!!,
            fileEntry.parentId!!)

        // The entry is changed in place, so the posted event and any later retry see the root
        // share id.
        fileEntry.shareId = rootShareId

        val (domain, domainToken) = ManagedShareQueries.getDomainAndToken(app, rootShareId)
        val cacheUrl = app.getFileCacheUrl(domain)

        if (TextUtils.isEmpty(cacheUrl)) {
            if (retryAuth) {
                pendingRequests.add(request)
                syncAuthorization()
            } else {
                //we already retried auth, fail!
                reportFailure(request)
            }
            return
        }

        val url = String.format("https://%s", cacheUrl)

        app.registerFileCacheUrl(url)

        val id = fileEntry.internalName

        // Kinds map by the event posted: 0 delete, 1 rename, 2 new folder, 3 and 4 lock, 5
        // convert; others are ignored. Delete, rename and convert need the file in the local
        // store, and creating a folder does not.
        when(request.kind) {

            0 -> {
                if(FileStore2.instance.findByInternalName(app, id!!) != null) {
                    eventBus.post(DeleteVirtualFileRequest(url, domainToken, fileEntry))
                }
            }

            1 -> {
                if(FileStore2.instance.findByInternalName(app, id!!) != null) {
                    eventBus.post(RenameVirtualFileRequest(url, domainToken, fileEntry))
                }
            }

            2 -> {
                eventBus.post(CreateNewFolderRequest(url, domainToken, fileEntry))
            }

            3, 4 -> {
                // Kind 3 locks and kind 4 unlocks.
                val lock = request.kind == 3
                // Hosts ending in this suffix get no lock event and no failure report.
                if(!url.endsWith("cloudhost.example")) {
                    eventBus.post(LockVirtualFileRequest(url, domainToken, fileEntry, lock))
                }
            }

            5 -> {
                if(FileStore2.instance.findByInternalName(app, id!!) != null) {
                    eventBus.post(ConvertVirtualFileRequest(url, domainToken, fileEntry))
                }
            }

        }
    }

    /**
     * Reports on the main bus with an event type per kind: 0 FailureHolder, 1 ResultOrError, 2
     * ErrorHolder. Other single kinds, and batches other than delete, report nothing.
     */
    private fun reportFailure(request: Request) {
        if(request is SingleRequest) {
            when(request.kind) {

                0 -> {
                    ServiceGlobals.mainBus.post(
                        FailureHolder(
                            IllegalStateException()
                        )
                    )
                }

                1 -> {
                    ServiceGlobals.mainBus.post(
                        ResultOrError(
                            IllegalStateException()
                        )
                    )
                }

                2 -> {
                    ServiceGlobals.mainBus.post(
                        ErrorHolder(
                            IllegalStateException()
                        )
                    )
                }
            }
        } else if(request is BatchRequest && request.kind == 0) {
            ServiceGlobals.mainBus.post(BulkDeleteFailedEvent())
        }
    }

    /**
     * Sets syncing first so requests arriving meanwhile are queued. If authorized, it reads
     * domain, device and mail claims from the access token, stores them, and posts the domain
     * list.
     */
    private fun syncAuthorization() {
        syncing.set(true)
        val appSettings = AppSettings.getInstance()
        val authmgr = AuthStateManager.getInstance(app)
        val authState = authmgr.getCurrent()
        if (authState.isAuthorized) {
            Timber.d("User is authorized")
            val accessToken = JWT(authState.accessToken!!)
            val primaryDomain = accessToken.getClaim("primary_domain")
            val deviceId = accessToken.getClaim("device_id")
            val userMail = accessToken.getClaim("mail").asString()
            AppSettings.setPrimaryDomain(primaryDomain.asString())
            // Order matters: the gateway is registered from the primary domain setting written
            // just above.
            app.registerGatewayDomain(appSettings.primaryDomain)
            AppSettings.saveCredentials(userMail, "auth_pass", deviceId.asString())
            // Primary domain first, then the domains claim as one string or an array; for example
            // primary p and domains [a, b] give [p, a, b].
            val domains = ArrayList<String>()
            domains.add(primaryDomain.asString()!!)
            if (accessToken.getClaim("domains").asString() != null) {
                domains.add(accessToken.getClaim("domains").asString()!!)
            } else if (accessToken.getClaim("domains").asArray(String::class.java) != null) {
                for (domain in accessToken.getClaim("domains").asArray(String::class.java)!!) {
                    domains.add(domain)
                }
            }
            ServiceGlobals.syncBus.post(LoadDomainsEvent(domains))
        }
    }

    @Subscribe
    fun onMetadataSyncFinished(event: MetadataSyncFinishedEvent?) {
        lastSyncTime.set(System.currentTimeMillis())
        // compareAndSet lets only the first finish after a sync this class started drain the
        // queue.
        if(syncing.compareAndSet(true, false)) {
            while(!pendingRequests.isEmpty()) {
                val request = pendingRequests.poll()
                // retryAuth false means a request that still has no cache URL is reported as
                // failed rather than queued again.
                dispatch(request, false)
            }
        }
    }

    @Subscribe
    fun onMetadataSyncRequest(event: MetadataSyncRequest) {

        val cManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkInfo = cManager.activeNetworkInfo

        // Does nothing offline, so lastSyncTime and syncing stay unchanged.
        if (!(networkInfo != null && networkInfo.isConnected)) {
            return
        }

        // For example, after a sync finished at time t, an unforced request at t+30 s is ignored
        // and one at t+61 s starts a sync.
        val recently = (System.currentTimeMillis() - lastSyncTime.get()) <= 60000L

        if(event.forced || !recently) {
            syncAuthorization()
        }
    }

    @Subscribe
    fun onSafeClientApiAction(event: Request) {
        if(syncing.get()) {
            pendingRequests.add(event)
        } else {
            dispatch(event, true)
        }
    }
}
