/*
 * Drains a persistent queue of pending uploads one file at a time. A start request either launches
 * a single background worker or, if one is already running, checks whether it has stalled. For
 * each queued record the worker announces the file to the server by posting a create or update
 * request on the sync bus. The worker also subscribes to the reply, which carries the URL that
 * receives the file in Content-Range chunks whose size adapts to measured request time. A finished
 * file is stored encrypted in the local cache if it was a private copy, recorded in the file
 * tables, and removed from the queue. The uploading flag, counters, snapshot and current record
 * are shared between bus handlers and the worker thread, and reset returns them all to idle.
 */
package app.fileimport

import androidx.core.util.component1
import androidx.core.util.component2
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.text.TextUtils
import com.squareup.otto.Subscribe
import app.errors.ErrorClassifier
import app.events.dispatch.MediaFileManager
import app.events.dispatch.TaskExecutor
import app.events.model.UpdateVirtualFileRequest
import app.events.model.CreateVirtualFileRequest
import app.events.model.ResultHolder
import app.events.service.ClearSharesEvent
import app.events.service.ServerUnavailableEvent
import app.events.model.UploadFinishedEvent
import app.events.service.UploadTask
import app.events.status.ConnectivityChanged
import app.events.status.ImportUploadEvent
import app.events.UploadProcessorServiceFinishedEvent
import app.events.UploadNextFileEvent
import app.files.util.ManagedShareQueries
import app.filedb.FileRecord
import app.filedb.FileStore
import app.filedb.FileStore2
import app.filedb.UriUtils
import app.journal.JournalResponse
import timber.log.Timber
import app.model.sync.FileEntry
import app.settings.AppSettings
import app.time.Clock
import app.ui.ProgressNotifier
import com.fasterxml.jackson.core.JsonFactory
import com.fenrilix.clouddrive.CloudDriveApplication
import com.fenrilix.clouddrive.provider.CloudDriveDbHelper
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.net.ssl.SSLException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.TreeSet
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Registers itself and its worker on the sync bus when built. The single-thread executor lets at
 * most one worker run execute at a time.
 */
class UploadManager(val app: CloudDriveApplication, val httpClient: OkHttpClient) {
    companion object {
        /**
         * Counts stall checks that found no progress; shared by every instance and cleared only by
         * reset.
         */
        val retryCount = AtomicInteger(0)
        /**
         * Chunk size in bytes, kept between uploads and starting at 100 KB. The chunk loop grows
         * and shrinks it, and a socket timeout halves it.
         */
        val chunkSize = AtomicInteger(1024 * 100)
        /**
         * Gate claimed by compareAndSet in onUploadFilesRequest so only one caller starts the
         * worker; cleared by reset.
         */
        val uploading = AtomicBoolean(false)
    }

    /**
     * Record being uploaded; the worker loop writes it and bus handlers read it, hence volatile.
     */
    @Volatile var currentUpload: FileRecord? = null
    /**
     * Queue contents seen on the previous pass, used to spot records added while the worker runs.
     */
    var previousUploads = HashSet<FileRecord?>()
    var serverUrl: String? = null;
    /**
     * Future wrapping the current worker run; every stop path halts the worker by cancelling it
     * with interruption.
     */
    var uploadTask: FutureTask<Any?>? = null;
    val worker = UploadWorker()
    val executor = Executors.newFixedThreadPool(1)
    /**
     * Consecutive failures of the current file. It drives the worker loop's backoff and give-up
     * limit, and is set to 0 after a success or a vanished source file.
     */
    val failureCount = AtomicInteger(0)
    /**
     * Bytes of the current file not yet acknowledged, updated per chunk and read by the stall
     * check. Inside the worker loop a local of the same name holds the queued total instead.
     */
    val pendingBytes = AtomicLong(0)
    /**
     * Last state seen by the stall check; null means no check is armed.
     */
    @Volatile var lastSnapshot: UploadSnapshot? = null
    /**
     * Byte total of the batch and denominator of progress percentages; grows when new records join
     * the queue.
     */
    var totalBytes = 0L
    /**
     * Point-in-time view of upload progress. Equality and hashing use name, failures and pending
     * bytes but not the timestamp, so two snapshots with no progress between them compare equal.
     */
    class UploadSnapshot(var internalName: String?, var failures: Int, var pendingBytes: Long) {
        var timestamp: Long

        init {
            // Capture time, used by the stall check to space comparisons at least one second
            // apart.
            this.timestamp = Clock.now()
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            val snapshot = other as UploadSnapshot?

            return if (failures != snapshot!!.failures) false else pendingBytes == snapshot.pendingBytes && internalName == snapshot.internalName
        }

        override fun hashCode(): Int {
            var result = if (internalName != null) internalName!!.hashCode() else 0
            result = 31 * result + failures
            // Folds the 64-bit value into 32 bits by XOR of its two halves, keeping hashCode
            // consistent with equals.
            result = 31 * result + (pendingBytes xor pendingBytes.ushr(32)).toInt()
            return result
        }
    }

    init {
        // Registering the worker as well lets its onCreateVirtualFileResponse receive the
        // ResultHolder replies to the requests it posts.
        ServiceGlobals.syncBus.register(this)
        ServiceGlobals.syncBus.register(worker)
    }

    /**
     * Returns all shared progress state to idle and posts the finished event on the main bus. It
     * does not cancel uploadTask, so callers that need the worker stopped cancel it first.
     */
    @Synchronized
    fun reset() {
        uploading.set(false)
        retryCount.set(0)
        failureCount.set(0)
        pendingBytes.set(0L)
        currentUpload = null
        lastSnapshot = null
        ServiceGlobals.mainBus.post(UploadProcessorServiceFinishedEvent())
    }

    @Subscribe
    fun onCancelUploadRequest(event: UploadTask) {
        // Only when the cancelled record is the file in progress are the worker and its HTTP calls
        // stopped and state reset. In every case the notification and queue record are removed, a
        // private copy is deleted, and processing restarts.
        val upload = event.fileRecord
        val cancelCurrentUpload = uploading.get() && upload == currentUpload
        if (cancelCurrentUpload) {
            uploadTask?.also{
                if (!it.isCancelled && !it.isDone)
                {
                    Timber.i("UPLOAD_SERVICE: Upload task was canceled")
                    // cancel(true) interrupts the worker thread, which the worker and the reply
                    // handler detect through Thread.interrupted.
                    it.cancel(true)
                    uploadTask = null
                }
            }
            // Cancels OkHttp calls tagged with the file's internal name.
            httpClient.cancel(upload.internalName)

            reset()
        }
        ProgressNotifier.instance.clear(upload.internalName)
        FileStore.deleteFile(app, upload.internalName)
        // A null filePath marks a private copy in the upload directory. Records with a path point
        // to a file that is left in place.
        upload.filePath ?: run {
            try {
                val file = File(MediaFileManager.instance.uploadDir, upload.internalName)
                if (!file.delete())
                    Timber.w("Upload wasn't deleted after it was canceled")
            } catch (e: IOException) {
                Timber.w("Upload wasn't deleted after it was canceled")
            }
        }

        // If the cancelled file was the active one, reset has cleared the uploading flag and this
        // starts a fresh worker; otherwise it only runs a stall check.
        onUploadFilesRequest(ImportUploadEvent())
    }

    @Subscribe
    fun onStopUploadService(event: ClearSharesEvent?) {
        // Stops the running worker without touching the queue, so queued records remain for a
        // later start.
        if (uploading.get()) {
            uploadTask?.also{
                if (!it.isCancelled && !it.isDone) {
                    it.cancel(true)
                    uploadTask = null
                }
            }
            currentUpload?.internalName?.also{
                ProgressNotifier.instance.clear(it)
            }
            reset()
        }
    }

    @Subscribe
    fun onUploadFilesRequest(event: ImportUploadEvent?) {
        // The caller that flips uploading from false to true reads the queue, announces the first
        // file and submits the worker; any other caller runs a stall check instead.
        if (!uploading.compareAndSet(false, true)) {
            // Set when the upload made no progress over several checks
            var stalled = false
            synchronized(this) {
                // A comparison happens only once at least one second has passed since the stored
                // snapshot. An unchanged state increments retryCount, while a changed one replaces
                // the snapshot. The stored timestamp stays old while nothing changes, so later
                // calls keep passing the one-second test, and the fourth unchanged check pushes
                // retryCount to 4 and marks a stall.
                if (lastSnapshot != null) {
                    val value = UploadSnapshot(currentUpload?.internalName,
                            failureCount.get(), pendingBytes.get())
                    if (Math.abs(value.timestamp - lastSnapshot!!.timestamp) >= 1000) {
                        if (lastSnapshot == value) {
                            if (retryCount.incrementAndGet() > 3) {
                                stalled = true
                            }
                        } else {
                            lastSnapshot = value
                        }
                    }
                }
            }
            // A stalled worker is interrupted and state reset, leaving the queue intact for the
            // next start request.
            if (stalled) {
                uploadTask?.also{
                    if (!it.isCancelled && !it.isDone) {
                        it.cancel(true)
                        uploadTask = null
                    }
                }
                reset()
            }
            return
        }
        val uploads = FileStore.getAllFiles(app)
        // Null records count as zero bytes.
        totalBytes = uploads.sumOf { it?.fileSize ?: 0L }
        previousUploads = uploads
        currentUpload = FileStore.getFirstFile(app)
        // With an empty queue, reset releases the uploading flag claimed above.
        if (currentUpload == null) {
            reset()
            return
        }
        // The progress argument subtracts totalBytes from itself, so it is 0 for a nonzero total.
        // With a zero total the float division yields NaN, which toInt also turns into 0.
        ServiceGlobals.mainBus.post(UploadNextFileEvent(
                currentUpload?.parentId,
                uploads.size,
                (((totalBytes - totalBytes).toFloat() * 100.0 / totalBytes.toFloat()).toInt()),
                totalBytes
        ))

        currentUpload!!.also {
            // Arms the stall check with zero failures and zero pending bytes for the first file.
            lastSnapshot = UploadSnapshot(it.internalName, 0, 0)

            uploadTask?.also{
                if (!it.isCancelled && !it.isDone) {
                    it.cancel(true)
                    uploadTask = null
                }
            }

            // The worker is wrapped with a null result; the future is kept so it can be cancelled.
            uploadTask = FutureTask(worker, null)
            executor.execute(uploadTask!!)
        }
    }

    /**
     * Runs on the executor thread and also subscribes on the bus for the server's replies.
     */
    inner class UploadWorker : java.lang.Runnable {
        /**
         * Domains whose missing cache host was already reported, so the notifier gets true only
         * the first time per domain for this worker.
         */
        val reportedNames = TreeSet<String>()

        override fun run() {
            // Each pass posts one create or update request for currentUpload and then re-reads the
            // queue, so a record that has not left the queue is tried again. The run ends on an
            // empty queue, a lost network, an unknown cache host, interruption or more than five
            // failures.
            processUploads@while (currentUpload != null) {
                val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.activeNetworkInfo
                // Without a connected active network the run ends through reset, leaving the queue
                // for a later start.
                if (!(networkInfo != null && networkInfo.isConnected)) {
                    reset()
                    return
                }
                // Throws if the record lacks shareId or parentId. The root share supplies the
                // domain and token for all server requests.
                val rootShareId = ManagedShareQueries.resolveRootShareId(app, currentUpload!!.shareId!!, currentUpload!!.parentId!!)
                // Destructured through the androidx.core.util component functions, so the call
                // returns an android.util.Pair.
                val (domain, domainToken) = ManagedShareQueries.getDomainAndToken(app, rootShareId)
                val host = app.getFileCacheUrl(domain)
                // An empty or null host means no file cache server is known for the domain. The
                // run ends, and the notifier posts a ConnectivityChanged.
                if (TextUtils.isEmpty(host)) {
                    reset()
                    val shouldReportToast = !reportedNames.contains(domain)
                    reportedNames.add(domain)
                    TaskExecutor.execute(ConnectivityNotifier(shouldReportToast))
                    return
                }
                serverUrl = "https://" + host
                app.registerFileCacheUrl(serverUrl)
                val fileEntry = FileEntry()
                // Used as both creation and last-write time of the new entry.
                val currentTime = currentUpload!!.creationTimeOrNow
                fileEntry.shareId = rootShareId
                fileEntry.shareTick = 0
                fileEntry.updateTick = 0
                fileEntry.createTick = 0
                fileEntry.parentId = currentUpload!!.parentId
                fileEntry.noOfChildren = 0
                fileEntry.fileSize = currentUpload!!.fileSize
                fileEntry.allocationSize = currentUpload!!.fileSize
                fileEntry.publicName = currentUpload!!.publicName
                fileEntry.attributes = 0x20 // file archive
                fileEntry.local = true
                fileEntry.user = AppSettings.instance.userMail
                fileEntry.deleted = false
                fileEntry.file = true
                fileEntry.offline = false
                fileEntry.hasHistory = false
                fileEntry.fileHash = currentUpload!!.fileHash
                fileEntry.creationTime = currentTime
                fileEntry.lastWriteTime = currentTime

                val existingRecord = FileStore2.instance.findByInternalName(app, currentUpload!!.internalName)
                // A known record in state 1 is sent as an update carrying its existing tick;
                // anything else is created anew with tick 0.
                if (existingRecord != null && existingRecord.state == 1) {
                    fileEntry.internalName = currentUpload!!.internalName
                    fileEntry.tick = existingRecord.tick
                    ServiceGlobals.syncBus.post(UpdateVirtualFileRequest(serverUrl!!, fileEntry.user, domainToken,
                            AppSettings.instance.androidId, fileEntry))
                } else {
                    fileEntry.tick = 0
                    ServiceGlobals.syncBus.post(CreateVirtualFileRequest(serverUrl!!, domainToken, fileEntry))
                }
                // Thread.interrupted clears the flag as it reads it, so this break is the loop's
                // only reaction to a cancel.
                if (Thread.interrupted()) break@processUploads
                else if (failureCount.get() > 0) {
                    // Backoff waits failureCount squared seconds: 1 s after one failure, 9 s after
                    // three, 25 s after five. A sixth failure ends the run.
                    if (failureCount.get() > 5) break@processUploads
                    try {
                        // An interruption during the sleep is logged and swallowed, which clears
                        // the flag, so the loop carries on.
                        Thread.sleep(1000 * (Math.pow(failureCount.get().toDouble(), 2.0).toInt()).toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
                val currentUploads = FileStore.getAllFiles(app)
                // Bytes still queued; progress is totalBytes minus this sum.
                val pendingBytes = currentUploads.sumOf { it?.fileSize ?: 0L }
                currentUpload = FileStore.getFirstFile(app)
                if (currentUpload != null) {
                    // New records' sizes are added only when the queue grew by more than one since
                    // the last pass, and the one now current is skipped. For example, new records
                    // of 10, 20 and 30 bytes, with the 30-byte one current, add 30.
                    if (currentUploads.size - previousUploads.size > 1) {
                        val newBytes = (currentUploads - previousUploads).sumOf { if (currentUpload?.internalName == it?.internalName) 0L else it?.fileSize ?: 0L }
                        totalBytes += newBytes
                    }
                    previousUploads = currentUploads
                    // For example, totalBytes 1000 with 250 bytes still queued gives 750 * 100 /
                    // 1000 = 75.
                    ServiceGlobals.mainBus.post(UploadNextFileEvent(
                            currentUpload?.parentId,
                            currentUploads.size,
                            (((totalBytes - pendingBytes).toFloat() * 100.0 / totalBytes.toFloat()).toInt()),
                            totalBytes
                    ))
                }
            }
            // Leaving the loop by break or an empty queue reaches this reset, which releases the
            // uploading flag.
            reset()
        }

        /**
         * Completes a sent file: stores a private copy encrypted in the cache, renames the queue
         * row to the server's name with state 0, inserts the entry, sets flags, and removes the
         * queue record. fileEntry must be non-null with shareId, parentId and internalName.
         */
        fun finishUpload(internalName: String, file: File, fileEntry: FileEntry?, isLocal: Boolean) {
            var encryptedFile: File? = null
            if (isLocal) {
                encryptedFile = MediaFileManager.instance.buildFile(fileEntry!!.shareId, fileEntry.parentId, fileEntry.internalName)
                var targetFolder = encryptedFile.getParentFile()
                if (!targetFolder.exists()) {
                    targetFolder.mkdirs()
                }
                // mkdirs may fail, so this second check decides whether encryption is tried at
                // all.
                if (targetFolder.exists()) try {
                    val inputStream = FileInputStream(file)
                    val outputStream = FileOutputStream(encryptedFile)
                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    // Key and IV come from AppSettings.
                    cipher.init(Cipher.ENCRYPT_MODE, AppSettings.instance.secretKey, AppSettings.instance.ivSpec)
                    val cipherOutputStream = CipherOutputStream(outputStream, cipher)
                    val buffer = ByteArray(1024)
                    var count = 0
                    // Copies in 1 KB blocks until read returns -1. Closing the cipher stream
                    // writes the final padded block and closes the file stream.
                    do {
                        count = inputStream.read(buffer)
                        if (count < 0)
                            break;
                        cipherOutputStream.write(buffer, 0, count)
                    } while (true)
                    cipherOutputStream.flush()
                    cipherOutputStream.close()
                    inputStream.close()
                } catch (e: Exception) {
                    if (ErrorClassifier.instance.isNetworkError(e))
                        ServiceGlobals.mainBus.post(ServerUnavailableEvent())
                    // A partial cache file is deleted, so the downloaded flag below stays unset;
                    // the upload itself still completes.
                    if (!encryptedFile.delete()) 
                        Timber.w("Uploaded file wasn't deleted from Upload folder after fail.")
                }
            }
            // The sync flag comes from the parent: from managed_shares when the parent is the
            // share root, otherwise from the parent's virtual_files row. With several rows the
            // last wins; with none it is false.
            val syncRecursive = if (fileEntry!!.shareId == fileEntry.parentId) {
                val db = CloudDriveDbHelper.companion.getInstance(app)!!.readableDatabase
                val cursor = db.query("managed_shares", arrayOf("sync"),
                        "share_id=?", arrayOf(fileEntry.shareId!!), null, null, null)
                var res: Boolean? = null
                while (cursor.moveToNext()) {
                    res = cursor.getInt(0) != 0
                }
                cursor.close()
                res ?: false
            } else {
                val db = CloudDriveDbHelper.companion.getInstance(app)!!.readableDatabase
                val cursor = db.query("virtual_files", arrayOf("sync"),
                        "internal_name=?", arrayOf(fileEntry.parentId!!), null, null, null)
                var res: Boolean? = null
                while (cursor.moveToNext()) {
                    res = cursor.getInt(0) != 0
                }
                cursor.close()
                res ?: false
            }
            // The queue row is addressed by the upload's internal name and rewritten to the
            // server-assigned one.
            val uri = UriUtils.appendPath(ProviderContract.FilesUris.filesUriAlt, internalName)
            val vals = ContentValues()
            vals.put("internal_name", fileEntry.internalName)
            vals.put("state", 0)
            app.contentResolver.update(uri, vals, null, null)

            FileStore2.instance.insertFiles(app, mutableListOf(fileEntry), null, null)
            // Only private copies inherit recursive sync.
            if (isLocal && syncRecursive)
                ManagedShareQueries.setSyncRecursive(app, fileEntry.internalName, true)
            // The cache file exists only if encryption succeeded.
            encryptedFile?.also { if (it.exists()) ManagedShareQueries.setDownloaded(app, fileEntry.internalName, true)}

            FileStore.deleteFile(app, internalName)
            // Only private copies are deleted; files referenced by filePath stay where they are.
            if (isLocal && !file.delete())
                Timber.w("Uploaded file wasn't deleted from Upload folder.")
        }

        @Subscribe
        fun onCreateVirtualFileResponse(event: ResultHolder) {
            // Reading Thread.interrupted also clears the interrupt flag.
            if (Thread.interrupted()) {
                Timber.w("Trying to upload a file in interrupted thread.")
                return
            }
            val response = event.result ?: run {
                failureCount.incrementAndGet()
                Timber.w("No response found.")
                return
            }
            val internalName = currentUpload!!.internalName
            val parentId = currentUpload!!.parentId
            // With no filePath, the bytes live in the upload directory under the internal name.
            val isLocal = currentUpload!!.filePath == null
            
            val file:File
            try {
                file = if (isLocal) File(MediaFileManager.instance.uploadDir, internalName) else File(currentUpload!!.filePath)
            } catch (e: IOException) {
                failureCount.incrementAndGet()
                e.printStackTrace()
                return
            }
            // A vanished source is dropped from the queue without counting as a failure, so the
            // loop moves on without backoff.
            if (!file.exists()) {
                FileStore.deleteFile(app, internalName)
                failureCount.set(0)
                Timber.w("File that should be uploaded doesn't exist any more.")
                return
            }

            // Without an upload URL, an empty file is completed directly from the returned entry;
            // anything else counts as a failure.
            val token = response.uploadUrl
            token ?: run {
                val fileEntry = response.virtualFile

                if (fileEntry?.fileSize == 0L) {
                    finishUpload(internalName, file, fileEntry, isLocal)
                    ProgressNotifier.instance.update(internalName, 100, isCompleted = true)
                    ServiceGlobals.mainBus.post(UploadFinishedEvent(internalName, parentId))
                    failureCount.set(0)
                } else {
                    failureCount.incrementAndGet()
                    Timber.w("Transmit token is null, but file size > 0B or virtual file is null.")
                }
                return
            }
            var raf: RandomAccessFile? = null
            try {
                // Each file starts at no more than 100 KB, even after the shared size has grown.
                var chunkSize = Math.min(1024 * 100, Companion.chunkSize.get())
                raf = RandomAccessFile(file, "r")
                var remainingBytes = raf.length()
                val mediaType = MediaType.parse("application/octet-stream")
                var currentPosition = 0L
                uploadChunks@
                // Sends the file in Content-Range PUTs; with 102400-byte chunks, the first chunk
                // of a 500000-byte file is "bytes 0-102399/500000". Each reply's code decides
                // whether to advance, jump to a server position, finish or give up. Any other code
                // repeats the same chunk.
                while (remainingBytes > 0) {
                    val min = Math.min(currentPosition + chunkSize, raf.length())
                    val chunkData = MediaFileManager.instance.readChunk(currentPosition, min, raf, false)
                    val contentRangeHeader = String.format("bytes %d-%d/%d", currentPosition, currentPosition + chunkData.data.size - 1, raf.length())
                    val request = Request.Builder()
                            .url(token)
                            .header("Content-Range", contentRangeHeader)
                            .put(RequestBody.create(mediaType, chunkData.data))
                            .build()
                    val startTime = System.currentTimeMillis()
                    val uploadResponse = httpClient.newCall(request).execute()
                    val timeSpent = System.currentTimeMillis() - startTime
                    val httpStatusCode = uploadResponse.code()

                    val journal = JournalResponse(httpStatusCode)
                    val parser = JsonFactory().createParser(uploadResponse.body().byteStream())
                    parser.nextToken()
                    journal.fromJson(parser)
                    parser.close()
                    when (journal.responseCode) {
                        0 -> {
                            if (Thread.interrupted()) {
                                Timber.w("Trying to upload a file in interrupted thread.")
                                return
                            }
                            currentPosition += chunkData.data.size
                            remainingBytes -= chunkData.data.size.toLong()
                            // Doubles the chunk after one under 10 s, capped at 5 MB, or shrinks
                            // it to three quarters after one over 20 s; 100 KB grows to 200 KB,
                            // then 400 KB. The companion keeps the value, but later files still
                            // start at no more than 100 KB.
                            if (timeSpent < 10000) {
                                chunkSize = Math.min(chunkSize * 2, 1024 * 1024 * 5)
                                Companion.chunkSize.set(chunkSize)
                            } else if (timeSpent > 20000) {
                                chunkSize = (chunkSize * 0.75).toInt()
                                Companion.chunkSize.set(chunkSize)
                            }

                            // For example, length 500000 with 397600 remaining gives 100 - 79 =
                            // 21.
                            val percentage = 100 - (100 * remainingBytes / raf.length()).toInt()
                            pendingBytes.set(remainingBytes)
                            ProgressNotifier.instance.update(internalName, percentage, isCompleted = false)
                        }
                        1 -> {
                            // Resumes from the position the server reports and recomputes what
                            // remains.
                            currentPosition = journal.invalidPositionData!!.currentPosition
                            remainingBytes = raf.length() - currentPosition
                        }
                        2 -> {
                            if (Thread.interrupted()) {
                                Timber.w("Trying to upload a file in interrupted thread.")
                                return
                            }
                            pendingBytes.set(0)
                            // The final reply carries the server's file entry, which finishUpload
                            // stores.
                            finishUpload(internalName, file, journal.fileJournalEvent!!.virtualFile, isLocal)
                            ProgressNotifier.instance.update(internalName, 100, isCompleted = true)
                            ServiceGlobals.mainBus.post(UploadFinishedEvent(internalName, parentId))
                            failureCount.set(0)
                            break@uploadChunks
                        }
                        3 -> {
                            // Abandons this attempt; the worker loop backs off and tries the file
                            // again.
                            Timber.w("Uploading of file failed!")
                            failureCount.incrementAndGet()
                            break@uploadChunks
                        }
                    }
                }
            } catch (e: SocketTimeoutException) {
                // chunkSize resolves to the companion AtomicInteger here because the local one is
                // out of scope. compareAndSet restores 100 KB if halving reached 0, as 1 shr 1
                // does.
                chunkSize.set(chunkSize.get() shr 1)
                Companion.chunkSize.compareAndSet(0, 1024 * 100)
                failureCount.incrementAndGet()
                e.printStackTrace()
            } catch (e: SocketException) {
                if ((e as Any) is SocketTimeoutException) {
                    chunkSize.set(chunkSize.get() shr 1)
                    Companion.chunkSize.compareAndSet(0, 1024 * 100)
                }
                failureCount.incrementAndGet()
                e.printStackTrace()
            } catch (e: SSLException) {
                if ((e as Any) is SocketTimeoutException) {
                    chunkSize.set(chunkSize.get() shr 1)
                    Companion.chunkSize.compareAndSet(0, 1024 * 100)
                }
                failureCount.incrementAndGet()
                e.printStackTrace()
            } catch (e: IOException) {
                // Any other I/O failure, including a failed request, counts one failure.
                failureCount.incrementAndGet()
                e.printStackTrace()
            } finally {
                // Closes the file on every outcome.
                raf?.close()
            }
        }
    }

    /**
     * Posts ConnectivityChanged with the given flag on the sync bus; the worker passes whether the
     * domain is reported for the first time.
     */
    class ConnectivityNotifier(val connected: Boolean) : Runnable {
        override fun run() {
            ServiceGlobals.syncBus.post(ConnectivityChanged(connected))
        }
    }
}
