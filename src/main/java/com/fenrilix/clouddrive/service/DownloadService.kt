/*
 * Downloads share files when request events arrive on two buses, writes each response body to a
 * local file through an AES cipher, and posts a DownloadResultEvent to both buses. onDownloadFile
 * registers a RunningRequest under the file's internal name and then enqueues an OkHttp call. The
 * network interceptor finds that entry by the request tag and wraps the body so ProgressReporter
 * can drive notifications and mark the name in successfulDownloads once it is told the stream is
 * done. DownloadCallback then writes the file and reports success only if the name is still in
 * runningRequests and is also in successfulDownloads. Cancel and clear events remove entries and
 * cancel calls on TaskExecutor, and zero-size files never touch the network.
 */
package com.fenrilix.clouddrive.service

import timber.log.Timber

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import androidx.collection.ArrayMap
import com.fenrilix.clouddrive.CloudDriveApplication
import com.fenrilix.clouddrive.provider.ProviderContract
import com.squareup.okhttp.Call
import com.squareup.okhttp.Callback
import com.squareup.okhttp.Interceptor
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import com.squareup.okhttp.ResponseBody
import app.files.util.ManagedShareQueries
import events.CancelDownloadEvent
import events.ClearDownloadsEvent
import events.DownloadRequestEvent
import events.DownloadResultEvent
import events.SessionExpiredEvent
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe
import network.AuthFailure
import notifications.DownloadNotifications
import okio.BufferedSource
import okio.Okio
import app.settings.AppSettings
import app.events.dispatch.MediaFileManager
import app.events.dispatch.TaskExecutor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import storage.InsufficientSpaceException
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentSkipListSet
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class DownloadService(private val app: CloudDriveApplication, okHttpClient: OkHttpClient) {

    private val context: Context = app.applicationContext
    /**
     * Keyed by internal name, an entry means the download is active, and removing it is how
     * cancellation reaches DownloadCallback. It is synchronized because bus handlers, the
     * interceptor and OkHttp callback threads all use it.
     */
    private val runningRequests: MutableMap<String, RunningRequest> =
        Collections.synchronizedMap(ArrayMap<String, RunningRequest>())
    /**
     * Names whose progress listener saw done. ProgressReporter fills it and onResponse reads and
     * clears it.
     */
    private val successfulDownloads: ConcurrentSkipListSet<String> = ConcurrentSkipListSet()

    private val client: OkHttpClient

    init {
        // The injected client is cloned, so the progress interceptor is added only to this
        // service's copy and not to the shared client.
        this.client = okHttpClient.clone()
        client.networkInterceptors().add(DownloadInterceptor())

        DownloadNotifications.init(context)
        // Registration happens in the constructor, so the handlers below can receive events as
        // soon as the object exists.
        eventBus.register(this)
        appBus.register(this)
    }

    @Subscribe
    fun onDownloadFile(event: DownloadRequestEvent) {
        // A second request for the same name is ignored while its call is tracked. Zero-size files
        // never enter the map, so they are not deduplicated.
        if (runningRequests.containsKey(event.internalName)) {
            // already downloading
            return
        }

        // No cipher is applied here, so the local file stays at zero bytes. Downloaded files hold
        // at least one padded AES block.
        if (event.size == 0L) {
            // empty file: nothing to fetch, create it locally
            val file = MediaFileManager.instance.buildFile(event.shareId, event.parentId, event.internalName)
            val parent = file.parentFile
            var result: DownloadResultEvent
            try {
                // create directory structure
                if (!(parent.exists() || parent.mkdirs())) {
                    throw IOException("Cannot create folders on externalCacheDir")
                }

                // A false return only means the file already exists, and the row is still marked
                // as downloaded.
                if (!file.createNewFile()) {
                    Timber.i("Empty file already exists.")
                }

                val contentResolver = context.contentResolver
                val uri =
                    ProviderContract.FilesUris.filesUriAlt.buildUpon().appendPath(event.internalName).build()

                val values = ContentValues()
                // The row's downloaded column gets the current epoch milliseconds.
                values.put("downloaded", Date().time)
                contentResolver.update(uri, values, null, null)

                result = DownloadResultEvent(event.internalName, event.parentId, file)
            } catch (e: IOException) {
                // A failure here deletes whatever file was created and reports the IOException as
                // the result.
                result = DownloadResultEvent(event.internalName, event.parentId, e)
                if (!file.delete()) {
                    Timber.w("Cannot delete file: %s", file.name)
                }
            }
            eventBus.post(result)
            appBus.post(result)
            return
        }

        // The root share id is used for the token lookup and the URL. The local path still uses
        // event.shareId.
        val shareId: String = ManagedShareQueries.resolveRootShareId(app, event.shareId, event.internalName)
        val pair = ManagedShareQueries.getDomainAndToken(app, shareId)

        val domain = pair.first
        val domainToken = pair.second

        val fileCacheUrl: String? = app.getFileCacheUrl(domain)

        // Without a filecache host the method returns without posting any result, so listeners get
        // no event for this request.
        if (TextUtils.isEmpty(fileCacheUrl)) {
            Timber.w("Filecache url for download was not found.")
            return
        }

        val url = String.format("https://%s/api/shares/%s/files/%s", fileCacheUrl, shareId, event.fileId)

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "DomainToken $domainToken")
            .tag(event.internalName)
            .build()

        Timber.v("New download request: %s", event.internalName)

        val call = client.newCall(request)
        // The entry must exist before enqueue. Otherwise the interceptor would not wrap the body,
        // successfulDownloads would never be marked, and onResponse would treat the download as
        // cancelled.
        runningRequests[event.internalName] = RunningRequest(event.internalName, event.size, call)

        call.enqueue(
            DownloadCallback(
                context, successfulDownloads, runningRequests, event.internalName, event.parentId, event.shareId
            )
        )
    }

    @Subscribe
    fun onDownloadFileCancel(event: CancelDownloadEvent) {
        val runningRequest = runningRequests[event.internalName]
        // The entry is removed before the call is cancelled, so an onResponse already streaming
        // sees the missing key at its check, deletes the file and reports a CancellationException.
        if (runningRequest != null) {
            val call = runningRequest.call
            DownloadNotifications.cancel(runningRequest.internalName)
            runningRequests.remove(event.internalName)
            // The cancel call runs on TaskExecutor instead of on the bus thread that delivered the
            // event.
            TaskExecutor.execute(CancelCallTask(call))
        }
    }

    @Subscribe
    fun onStopDownloadService(event: ClearDownloadsEvent) {
        if (runningRequests.isEmpty())
            return

        for (runningRequest: RunningRequest in runningRequests.values) {
            DownloadNotifications.cancel(runningRequest.internalName)
            TaskExecutor.execute(CancelCallTask(runningRequest.call))
        }
        // Clearing the map makes any callback still in flight treat its download as cancelled.
        runningRequests.clear()
    }

    private class DownloadCallback
    (
        private val context: Context,
        private val successfulDownloads: ConcurrentSkipListSet<String>,
        private val runningRequests: MutableMap<String, RunningRequest>,
        private val internalName: String,
        private val parentId: String,
        private val shareId: String
    ) : Callback {

        // Set only in onResponse. In onFailure it is usually still null, so deleteTargetFile does
        // nothing there.
        private var targetFile: File? = null

        private fun deleteTargetFile() {
            val targetFile = targetFile

            if (targetFile != null && targetFile.exists()) {
                if (!targetFile.delete()) {
                    Timber.w("DownloadService - Cannot delete file: %s ", targetFile.name)
                }
            }
        }

        override fun onFailure(request: Request, e: IOException) {
            deleteTargetFile()
            runningRequests.remove(internalName)
            val result = DownloadResultEvent(internalName, parentId, e)
            eventBus.post(result)
            appBus.post(result)
            DownloadNotifications.cancel(internalName)
            // Socket timeouts are reported as results but their stack traces are not printed.
            if (e !is SocketTimeoutException) {
                e.printStackTrace()
            }
        }

        override fun onResponse(response: Response) {
            var result: DownloadResultEvent

            // The path uses the shareId passed at enqueue time, which is the event's id and not
            // the resolved root id.
            val targetFile = MediaFileManager.instance.buildFile(this.shareId, parentId, this.internalName)
            this.targetFile = targetFile
            var cipherOutputStream: CipherOutputStream? = null

            try {
                if (!response.isSuccessful) {
                    throw IOException("Unexpected code $response")
                }

                val parent = targetFile.parentFile
                if (parent != null && !(parent.exists() || parent.mkdirs())) {
                    // create directory structure
                    throw IOException("Cannot create folders on externalCacheDir")
                }
                // A full device fails the download before anything is written.
                val needed = response.body().contentLength()
                // contentLength is -1 when the size is unknown, which passes this check. For
                // example, 5 MB needed against 2 MB usable throws. The ciphertext can be up to 16
                // bytes larger than this plaintext length.
                if (parent != null && needed > parent.usableSpace) {
                    throw InsufficientSpaceException(needed, parent.usableSpace)
                }

                // Reading this stream is what drives the wrapped source and therefore
                // ProgressReporter.
                val input = response.body().source().inputStream()

                // the downloaded content is stored encrypted
                val output = FileOutputStream(targetFile)
                val key: SecretKey = AppSettings.instance.secretKey
                val ivSpec: IvParameterSpec = AppSettings.instance.ivSpec
                // Anything that reads these files must decrypt with the same transformation and
                // with the key and IV from AppSettings.
                val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)
                cipherOutputStream = CipherOutputStream(output, cipher)

                // Copies in 1024-byte chunks until read returns -1.
                val buffer = ByteArray(1024)
                var bytesRead: Int
                do {
                    bytesRead = input.read(buffer)
                    if (bytesRead < 0) {
                        break
                    }
                    cipherOutputStream.write(buffer, 0, bytesRead)
                } while (true)
                cipherOutputStream.flush()
                // Closing writes the final padded block, so without it the file would lack its
                // last block.
                cipherOutputStream.close()
                input.close()

                // There are three outcomes: the entry was removed (cancelled), the listener saw
                // done (success), or the stream ended without done, which is also reported as a
                // cancellation.
                if (!runningRequests.containsKey(internalName)) {
                    // was cancelled
                    deleteTargetFile()
                    DownloadNotifications.cancel(internalName)
                    result = DownloadResultEvent(internalName, parentId, CancellationException())
                } else if (successfulDownloads.contains(internalName)) {
                    val contentResolver = context.contentResolver
                    val uri =
                        ProviderContract.FilesUris.filesUriAlt.buildUpon().appendPath(internalName).build()

                    val values = ContentValues()
                    values.put("downloaded", Date().time)
                    contentResolver.update(uri, values, null, null)

                    result = DownloadResultEvent(internalName, parentId, targetFile)
                    // Clearing the mark makes a later download of the same name start unmarked.
                    successfulDownloads.remove(internalName)
                } else {
                    deleteTargetFile()
                    DownloadNotifications.cancel(internalName)
                    result = DownloadResultEvent(internalName, parentId, CancellationException())
                }

            } catch (e: Exception) {
                e.printStackTrace()
                deleteTargetFile()
                DownloadNotifications.cancel(internalName)

                // An auth failure also posts SessionExpiredEvent on the main bus only, and its
                // result carries the AuthFailure instance instead of the exception.
                if (AuthFailure.instance.matches(e)) {
                    eventBus.post(SessionExpiredEvent())
                    result = DownloadResultEvent(internalName, parentId, AuthFailure.instance)
                } else {
                    result = DownloadResultEvent(internalName, parentId, e)
                }

            } finally {
                // A read that failed partway still closes the file and the response.
                runCatching { cipherOutputStream?.close() }
                runCatching { response.body().close() }
                // The entry is removed in every case, so the same name can be requested again.
                runningRequests.remove(internalName)
            }

            // The result is posted after the finally block, so the entry is already gone when
            // listeners react.
            eventBus.post(result)
            appBus.post(result)
        }
    }

    /**
     * Wraps call.cancel so it can be handed to TaskExecutor.
     */
    private class CancelCallTask(
        private val call: Call
    ) : Runnable {
        override fun run() {
            call.cancel()
        }
    }

    /**
     * Wraps a body so that reads report progress to the listener.
     */
    class ProgressResponseBody(
        val responseBody: ResponseBody,
        val progressListener: ProgressListener
    ) : ResponseBody() {

        private var bufferedSource: BufferedSource? = null

        override fun contentType(): MediaType {
            return responseBody.contentType() as MediaType
        }

        override fun contentLength(): Long {
            return responseBody.contentLength()
        }

        override fun source(): BufferedSource {
            // The source is created once, so repeated source() calls share one ProgressSource and
            // its byte count.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(ProgressSource(responseBody.source(), this))
            }
            return bufferedSource as BufferedSource
        }
    }

    /**
     * One instance is made per response, so its throttle state and finished flag cover a single
     * download.
     */
    private class ProgressReporter(
        private val successfulDownloads: ConcurrentSkipListSet<String>,
        private val totalBytes: Long,
        private val internalName: String
    ) : ProgressListener {

        private var lastPercent: Int = 0
        private var lastUpdateTime: Long = 0
        private var finished = false

        override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
            if (finished) {
                return
            }

            // The server length is preferred, with the event's size as fallback. For example,
            // length -1, totalBytes 2048 and bytesRead 512 give 25 percent.
            val length = if (contentLength > 0) contentLength else totalBytes
            val currentPercent = (100 * bytesRead / length).toInt()

            // 100 percent is held back until done, so the notification does not show complete
            // before the stream ends.
            if (currentPercent == 100 && !done) {
                return
            }

            val currentTime = System.currentTimeMillis()
            val elapsed = currentTime - lastUpdateTime
            val intervalPassed = elapsed > 1000L
            var updateNotification = false

            // Updates are throttled to percent increases more than a second apart. lastUpdateTime
            // starts at 0, so the first increase passes.
            if (currentPercent > lastPercent && intervalPassed) {
                lastPercent = currentPercent
                lastUpdateTime = currentTime
                updateNotification = true
            }

            // Done always updates the notification and marks the name successful, and finished
            // makes every later call a no-op.
            if (done) {
                successfulDownloads.add(internalName)
                finished = true
                updateNotification = true
            }

            if (updateNotification) {
                DownloadNotifications.update(1, internalName, currentPercent, done)
            }
        }
    }

    private class RunningRequest(val internalName: String, val totalBytes: Long, val call: Call)

    interface ProgressListener {
        fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
    }

    /**
     * This is an inner class so it can read the service's runningRequests and successfulDownloads.
     */
    private inner class DownloadInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {

            // Requests built in onDownloadFile carry the internal name as a String tag, which is
            // the key into runningRequests.
            val tag = chain.request().tag() as String
            val runningRequest = runningRequests[tag]
            if (runningRequest == null) {
                Timber.w("Unknown request in download interceptor: %s ", chain.request().toString())
                // An unknown request gets its body unwrapped, so it reports no progress and never
                // marks success.
                return chain.proceed(chain.request())
            }

            val originalResponse = chain.proceed(chain.request())

            // The event's size becomes the fallback length when the server sends none.
            val totalBytes = runningRequest.totalBytes
            val internalName = runningRequest.internalName

            return originalResponse.newBuilder().body(
                ProgressResponseBody(
                    originalResponse.body(),
                    ProgressReporter(successfulDownloads, totalBytes, internalName)
                )
            ).build()
        }
    }

    companion object {
        /**
         * The buses live in the companion so the nested DownloadCallback class can post to them
         * without a service reference.
         */
        private val eventBus: MainThreadBus = ServiceGlobals.mainBus
        private val appBus: Bus = ServiceGlobals.syncBus
    }
}
