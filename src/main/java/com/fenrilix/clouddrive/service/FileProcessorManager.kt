/*
 * Drives a single download chain across a queue of file processors fed by bus events. Requests
 * arriving on the sync bus build a processor and, if no chain is running and some processor can
 * work, call processNext. That method takes the first queued processor whose canProcess holds,
 * asks it for one file and posts a download request, and the chain resumes only when the result
 * event comes back. A processor that returns no file is dropped, its finish event goes to the main
 * bus, and an empty queue posts a service-finished event. The processing flag, the queue and the
 * per-processor last request are shared by all handlers, and totalBytes is shared by both
 * processor kinds for progress.
 */
package com.fenrilix.clouddrive.service

import timber.log.Timber

import android.content.Context
import android.net.ConnectivityManager
import com.fenrilix.clouddrive.provider.CloudDriveDbHelper
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.procloud.R
import java.util.concurrent.CancellationException
import events.DownloadResultEvent
import events.DownloadProcessorRequest
import events.ImageGalleryFinishEvent
import events.ImageGalleryRequest
import events.ProcessorFinishEvent
import events.CancelDownloadEvent
import events.StopImageGalleryRequest
import events.StopProcessorRequest
import events.DownloadRequestEvent
import app.filedb.FileCursorMapper
import app.filedb.FileStore2
import com.squareup.otto.Subscribe
import app.model.sync.FileEntry
import app.model.sync.ShareInfo
import app.events.DownloadNextFileEvent
import app.events.DownloadProcessorServiceFinishedEvent
import syncevents.RefreshEvent
import syncevents.SyncFinishEvent
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs queued FileProcessors one file at a time. Each file goes out as a DownloadRequestEvent, and the
 * next file is only picked once a DownloadResultEvent comes back.
 */
class FileProcessorManager(context: Context) {
    /**
     * Byte total that progress percentages are measured against. It is set by whichever processor
     * makes its first nextFile call, so a later processor's first run replaces an earlier one's
     * value.
     */
    private var totalBytes = 0L

    private val syncConnection = ServiceGlobals.syncBus
    private val appContext: Context = context.applicationContext

    /**
     * True while a chain of download requests is in flight. Handlers start a chain only through
     * compareAndSet(false, true), so at most one processNext chain is started at a time.
     */
    private val processing = AtomicBoolean()

    /**
     * Pending sync entries seen by the previous SyncFilesProcessor.nextFile call, compared with
     * the next call's set to find newly queued files.
     */
    private var filesToSync = hashSetOf<FileEntry?>()

    /**
     * One source of files to download. canProcess gates selection, nextFile yields the next entry
     * or null when done, and createFinishEvent is posted once null is returned.
     */
    interface FileProcessor {
        fun canProcess(context: Context): Boolean
        fun nextFile(context: Context): FileEntry?
        fun createFinishEvent(): ProcessorFinishEvent
    }

    /**
     * Insertion order decides priority, since processNext takes the first processor able to run.
     * Duplicate checks rely on the processors' equals.
     */
    private val processorQueue = LinkedBlockingQueue<FileProcessor>()

    /**
     * Remembers the internal name last sent for each processor, so that stopping that processor
     * can send a CancelDownloadEvent for it.
     */
    private val lastRequestedDownloads = Collections.synchronizedMap(hashMapOf<FileProcessor, String?>())

    init {
        // Registering on the sync bus is what delivers the Subscribe handlers below. Without it
        // nothing is ever queued.
        syncConnection.register(this)
    }

    private fun processNext() {
        var fileProcessor: FileProcessor?
        synchronized(this) {
            // The scan runs under the lock so the choice is made against one view of the queue. A
            // processor whose canProcess is false is skipped but stays queued.
            fileProcessor = processorQueue.firstOrNull { it.canProcess(appContext) }
        }
        if (fileProcessor == null) {
            // With no runnable processor the chain stops, and only a later request or stop handler
            // can restart it.
            processing.set(false)
            return
        }
        val fileEntry = fileProcessor!!.nextFile(appContext)

        if (fileEntry != null) {
            Timber.v("Next processed file: %s, [of %s]", fileEntry.internalName, fileProcessor.toString())
            // Recorded before posting, so a stop request arriving before the result can cancel
            // this exact download.
            lastRequestedDownloads[fileProcessor] = fileEntry.internalName
            // The chain pauses here, and onDownloadFileResponse calls processNext when the result
            // arrives. The entry must carry an upload name, internal name, parent id and share id,
            // or the casts throw.
            syncConnection.post(DownloadRequestEvent(fileEntry.uploadName!!, fileEntry.internalName!!,
                    fileEntry.parentId!!, fileEntry.shareId!!, fileEntry.fileSize))
        } else {
            Timber.v("File processor finished: %s", fileProcessor.toString())
            processorQueue.remove(fileProcessor)
            lastRequestedDownloads.remove(fileProcessor)
            val event = fileProcessor!!.createFinishEvent()
            ServiceGlobals.mainBus.post(event)
            if (processorQueue.isEmpty()) {
                processing.set(false)
                ServiceGlobals.mainBus.post(DownloadProcessorServiceFinishedEvent())
            } else {
                // Recurses straight into the next processor, because no download result will
                // arrive to resume the chain.
                processNext()
            }
        }
    }

    @Subscribe
    fun onDownloadFileResponse(event: DownloadResultEvent) {
        // A cancelled download aborts every queued processor at once, without posting their finish
        // events. Any other result, success or error, advances the chain.
        if (event.error != null && event.error is CancellationException) {
            processorQueue.clear()
            lastRequestedDownloads.clear()
            processing.set(false)
        } else {
            processNext()
        }
    }

    @Subscribe
    fun onDownloadFilesProcessorRequest(request: DownloadProcessorRequest?) {
        // Only gallery requests and refresh events map to a processor. Since every
        // SyncFilesProcessor equals every other, repeated refreshes queue just one.
        val processor : FileProcessor? = when (request) {
            is ImageGalleryRequest -> ImageGalleryProcessor(request.shareId, request.folderId, request.sortOrder)
            is RefreshEvent -> SyncFilesProcessor()
            else -> null
        }
        // contains uses the processors' equals, so a gallery request for a folder already queued
        // is ignored even with a different share id or sort order.
        if (!processorQueue.contains(processor)) {
            processorQueue.add(processor!!)
            Timber.v("NEW FILE PROCESSOR IS ADDED [%s]", processor.toString())
        }
        synchronized(this) {
            // Leaves the chain idle if nothing can run now, for example when only a sync processor
            // is queued and there is no connected network.
            if (processorQueue.none { it.canProcess(appContext) }) {
                return
            }
        }
        // Starts a chain only if none is running. A running chain reaches the new processor once
        // earlier ones finish.
        if (processing.compareAndSet(false, true)) {
            processNext()
        }
    }

    @Subscribe
    fun onStopDownloadProcessorRequest(request: StopProcessorRequest?) {
        // The stop request becomes a probe that equals the queued gallery processor with the same
        // folder, so the sort order is not needed for the match.
        val processor = when (request) {
            is StopImageGalleryRequest -> ImageGalleryProcessor(request.shareId, request.folderId)
            else -> null
        }
        if (processor != null) {
            processorQueue.remove(processor)
            // If this processor had a download requested, the sync side is asked to cancel it by
            // its internal name.
            lastRequestedDownloads.remove(processor)?.let {
                syncConnection.post(CancelDownloadEvent(it))
            }
            // Emptying the queue ends the service even if a download was still pending.
            if (processorQueue.isEmpty()) {
                processing.set(false)
                ServiceGlobals.mainBus.post(DownloadProcessorServiceFinishedEvent())
            } else if (processing.compareAndSet(false, true)) {
                // A chain that waits for a download goes on from its response.
                processNext()
            }
        }
        Timber.v("FILE PROCESSOR STOPPED: %s", processor)
    }

    inner class SyncFilesProcessor: FileProcessor {
        var firstRun = true

        /**
         * All SyncFilesProcessor instances are equal and share one hash code, so the queue and the
         * request map treat them as a single processor.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            return true
        }

        override fun hashCode(): Int {
            return SyncFilesProcessor::class.java.hashCode()
        }

        override fun toString(): String {
            return "SyncFilesProcessor"
        }

        override fun createFinishEvent(): ProcessorFinishEvent {
            return SyncFinishEvent()
        }

        override fun nextFile(app: Context): FileEntry? {
            val files = hashSetOf<FileEntry?>()
            // The first pass reads every pending entry to size the remaining work.
            val cursorAll = app.contentResolver.query(ProviderContract.FilesUris.filesUriAlt,
                    FileStore2.columns,
                    app.getString(R.string.sql_selection__files_to_sync),
                    null, null)
            cursorAll?.run {
                while(moveToNext()) {
                    files.add(FileStore2.instance.readItem(this))
                }
                close()
            }

            // Bytes still pending. A null entry adds zero, and so does a null size.
            val totalBytesInner = files.fold(0L, {x, y -> x + (y?.fileSize ?: 0)})

            // The first call takes the whole pending size as the baseline, so progress starts at
            // 0%.
            if (firstRun) {
                totalBytes = totalBytesInner
                firstRun = false
                filesToSync = files
            }

            // The second query fetches only the pending entry with the lowest _id, because LIMIT 1
            // is appended to the sort clause.
            val cursor = app.contentResolver.query(ProviderContract.FilesUris.filesUriAlt,
                    FileStore2.columns,
                    app.getString(R.string.sql_selection__files_to_sync),
                    null, "_id LIMIT 1")

            var file: FileEntry? = null
            cursor?.run {
                while(moveToNext()) {
                    file = FileStore2.instance.readItem(this)
                }
                close()
            }

            file?.run {
                // Files queued since the last run grow the total
                if (files.size - filesToSync.size > 1) {
                    totalBytes += (files - filesToSync).fold(0L) { acc, file ->
                        if (internalName != file?.internalName) {
                            acc + (file?.fileSize ?: 0)
                        } else acc
                    }
                }
                filesToSync = files
                val totalBytesLeft = totalBytes - totalBytesInner
                // Fraction of the baseline no longer pending. With totalBytes 1000 and 250 bytes
                // still pending, (1000 - 250) * 100 / 1000 gives 75.
                val progress = (totalBytesLeft.toFloat() * 100.0 / totalBytes.toFloat()).toInt()
                ServiceGlobals.mainBus.post(DownloadNextFileEvent(parentId, filesToSync.size, progress, totalBytes))
            }

            return file
        }

        /**
         * Sync processing waits for a connected active network. While offline, the processor stays
         * queued but is skipped.
         */
        override fun canProcess(app: Context): Boolean {
            val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }
    }

    /**
     * Yields images in one folder that are not yet downloaded, one per call.
     */
    inner class ImageGalleryProcessor(var shareId: String, var folder: String, val sortOrder: String? = null): FileProcessor {
        var firstRun = true

        override fun canProcess(app: Context): Boolean {
            return true
        }

        /**
         * Equality and hash use only folder, so a stop request built from share and folder alone
         * matches a queued processor whatever its sort order or share id.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false

            other as ImageGalleryProcessor

            if (folder != other.folder) return false

            return true
        }

        override fun hashCode(): Int {
            return folder.hashCode()
        }

        override fun toString(): String {
            return "ImageGalleryProcessor{folder='$folder'}"
        }

        override fun createFinishEvent(): ProcessorFinishEvent {
            return ImageGalleryFinishEvent()
        }

        override fun nextFile(app: Context): FileEntry? {
            val shares = arrayListOf<ShareInfo>()
            var parent: String = folder
            var parentShareId: String? = shareId

            // When the folder is the share's root, the image query is run with the share id as
            // parent instead of the folder.
            var isShareRoot = FileStore2.instance.isShareRoot(app, folder)
            if (isShareRoot) {
                parent = shareId
            }

            run {
                val context = CloudDriveDbHelper.companion.getInstance(app)!!
                val sdb = context.readableDatabase
                // Columns are read by position, so this depends on the column order of
                // managed_shares.
                val sharesCursor = sdb.rawQuery("SELECT * FROM managed_shares", null)
                while (sharesCursor.moveToNext()) {
                    val info = ShareInfo()
                    info.shareId = sharesCursor.getString(2)
                    info.parentShareId = sharesCursor.getString(23)
                    info.shareName = sharesCursor.getString(4)
                    info.subShareInternalName = sharesCursor.getString(24)
                    info.shareType = sharesCursor.getInt(22)
                    info.status = sharesCursor.getInt(20)
                    shares.add(info)
                }
                sharesCursor.close()
            }

            // Keep the share id when another share of that id holds the folder, else take the share matching the folder, or the folder's own
            val folderEntry = FileStore2.instance.findByInternalName(app, folder)
            if (folderEntry != null) {
                FileStore2.instance.listChildren(app, folderEntry.internalName!!)
                var matchedShareId: String? = folderEntry.shareId
                var shareFound = false
                // Worked case: shares A and B, folder is B's sub-share name, parentShareId is A,
                // and the folder entry belongs to B. The loop reaches A and keeps A. With no such
                // share, matchedShareId ends as the last share naming the folder, else the folder
                // entry's own share id.
                for (share in shares) {
                    if (folder == share.subShareInternalName || folder == share.shareId) {
                        matchedShareId = share.shareId
                    }
                    if (parentShareId == share.shareId && folderEntry.shareId != share.shareId) {
                        shareFound = true
                        break
                    }
                }
                if (!shareFound) {
                    parentShareId = matchedShareId
                }
            } else parentShareId = ""

            // The first query lists all not-downloaded images under parent and share id to size
            // the work. The selection string is a resource, so its argument order is defined
            // there.
            var cursor = app.contentResolver.query(ProviderContract.FilesUris.filesUriAlt,
                    FileCursorMapper.columns,
                    app.getString(R.string.sql_selection__not_downloaded_images_in_folder),
                    arrayOf(parent, parentShareId), null)
            val files = arrayListOf<FileEntry?>()
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    files.add(FileCursorMapper.fromCursor(cursor))
                }
                cursor.close()
            }

            val totalFilesSize = files.fold(0L, {x, y -> x + (y?.fileSize ?: 0)})
            // As with sync, the first call fixes totalBytes at the full pending size.
            if (firstRun) {
                totalBytes = totalFilesSize
                firstRun = false
            }

            // Parent and share id are resolved again from scratch, in the same way, before the
            // query that picks the file.
            parent = folder
            parentShareId = shareId

            isShareRoot = FileStore2.instance.isShareRoot(app, folder)
            if (isShareRoot) {
                parent = shareId
            }

            shares.clear()
            run {
                val context = CloudDriveDbHelper.companion.getInstance(app)!!
                val sdb = context.readableDatabase
                val sharesCursor = sdb.rawQuery("SELECT * FROM managed_shares", null)
                while (sharesCursor.moveToNext()) {
                    val info = ShareInfo()
                    info.shareId = sharesCursor.getString(2)
                    info.parentShareId = sharesCursor.getString(23)
                    info.shareName = sharesCursor.getString(4)
                    info.subShareInternalName = sharesCursor.getString(24)
                    info.shareType = sharesCursor.getInt(22)
                    info.status = sharesCursor.getInt(20)
                    shares.add(info)
                }
                sharesCursor.close()
            }

            val currentFolderEntry = FileStore2.instance.findByInternalName(app, folder)
            if (currentFolderEntry != null) {
                FileStore2.instance.listChildren(app, currentFolderEntry.internalName!!)
                var matchedShareId: String? = currentFolderEntry.shareId
                var shareFound = false
                for (share in shares) {
                    if (folder == share.subShareInternalName || folder == share.shareId) {
                        matchedShareId = share.shareId
                    }
                    if (parentShareId == share.shareId && currentFolderEntry.shareId != share.shareId) {
                        shareFound = true
                        break
                    }
                }
                if (!shareFound) {
                    parentShareId = matchedShareId
                }
            } else parentShareId = ""

            // This time the rows come in sortOrder, or in the provider's default order when it is
            // null.
            cursor = app.contentResolver.query(ProviderContract.FilesUris.filesUriAlt,
                    FileCursorMapper.columns,
                    app.getString(R.string.sql_selection__not_downloaded_images_in_folder),
                    arrayOf(parent, parentShareId), sortOrder)
            var file: FileEntry? = null
            if (cursor != null) {
                // The loop keeps the last row, so the file returned is the last one in that order.
                while (cursor.moveToNext()) {
                    file = FileCursorMapper.fromCursor(cursor)
                }
                cursor.close()
            }
            if (file != null) {
                // Same percentage as sync progress: bytes of the baseline no longer pending, over
                // the baseline. files.size is the pending count, including this file.
                val totalBytesLeft = totalBytes - totalFilesSize
                val progress = (totalBytesLeft.toFloat() * 100.0 / totalBytes.toFloat()).toInt()
                ServiceGlobals.mainBus.post(DownloadNextFileEvent(file.parentId, files.size, progress, totalBytes))
            }
            // Null tells processNext the folder has nothing left, which removes this processor and
            // posts ImageGalleryFinishEvent.
            return file
        }
    }
}
