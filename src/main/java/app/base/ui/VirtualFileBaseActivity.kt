/*
 * Tracks one file entry and a multi-file selection for the screens that extend this activity, and
 * runs actions on them: open or share, export to a document the user picks, rename, lock, unlock,
 * delete confirmation and public links. The current file is loaded by internal name through a
 * CursorLoader with id 11 and handed to subclasses through onFileLoaded. For sharing, handleFiles
 * splits files into available ones, which become provider URIs, and missing ones, which are
 * requested for download. The bus subscriber built in onCreate moves each downloaded file into the
 * URI list and shares once none are pending. Upload events recorded while paused set change flags
 * that refreshRunnable later turns into listener refreshes.
 */
package app.base.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.dispatch.DispatchRunnable
import com.squareup.otto.Subscribe
import app.events.dispatch.TaskExecutor
import app.events.dispatch.ShareIntentsKt
import app.events.model.BulkDeleteFailedEvent
import events.BatchRequest
import app.events.model.ConnectionEvent
import app.events.model.CreatePublicLinkEvent
import events.DownloadResultEvent
import events.DownloadRequestEvent
import app.events.model.ErrorHolder
import events.SingleRequest
import app.events.model.UploadFinishedEvent
import app.filedb.FileStore2
import app.filedb.UriUtils
import app.fileoptions.FileOptionsFragment
import app.files.util.ManagedShareQueries
import app.model.sync.FileEntry
import app.ui.BaseActivity
import com.fenrilix.clouddrive.provider.ProviderContract.FilesUris
import com.fenrilix.clouddrive.service.PincodeLockCallbacks
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity
import com.fenrilix.clouddrive.ui.folders.download.DownloadFileActivity
import com.fenrilix.clouddrive.ui.folders.options.RenameActivity
import com.fenrilix.procloud.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Subclasses react through the open hooks onFileLoaded, onFileDeleted, onNetworkLost and
 * onNetworkAvailable, which do nothing here.
 */
abstract class VirtualFileBaseActivity : BaseActivity(), OnDeleteListener, Dismissable {

    /**
     * Comes from the intent extra or saved state, or is replaced by loadFile. onResume starts
     * loader 11 only when it is non-null, and the download handler reloads only when it is
     * non-null.
     */
    protected var internalName: String? = null
    /**
     * Filled by openSelectedFiles. onSaveInstanceState stores the internal names of these entries,
     * which come back as selectedInternalNames.
     */
    private var selectedFiles: List<FileEntry> = ArrayList()
    /**
     * An empty list on a fresh start; after recreation, whatever list was saved. openSelectedFiles
     * looks these names up when selectedFiles is empty.
     */
    protected var selectedInternalNames: List<String>? = null

    /**
     * Holds the subscriber built in onCreate so onDestroy can unregister that same instance.
     */
    private var bulkListener: Any? = null
    /**
     * True from the start of a single-file action until an ErrorHolder event arrives. While true,
     * connection events and onStart report onNetworkLost. The value survives recreation through
     * saved state.
     */
    protected var loadingInProgress = false

    /**
     * Starts true and is false only between onResume and onPause. Upload events use it to choose
     * between setting a flag and clearing it.
     */
    protected var paused = true

    /**
     * Null means nothing is recorded and true means an upload landed in the same parent folder
     * while paused. Restored as false when recreated, because getBoolean defaults to false.
     * refreshRunnable acts only on true.
     */
    private var parentFolderChanged: Boolean? = null
        private set

    /**
     * Same three states as parentFolderChanged, but for an upload of the current file itself.
     */
    private var fileChanged: Boolean? = null
        private set
    /**
     * The fragment that refreshRunnable asks to refresh. When it is null, the flag is still
     * cleared but no refresh happens.
     */
    var listener: BaseFragment? = null
    /**
     * Set by loader 11 or by the lookup in openSelectedFiles. Most actions below do nothing when
     * it is null.
     */
    var virtualFile: FileEntry? = null
    var popupVisible = false
    /**
     * Compared with each DownloadResultEvent's internal name. A successful match posts a
     * DispatchRunnable for it, and a failed match clears it.
     */
    var pendingDownloadFile: FileEntry? = null
    /**
     * The provider URI of the file being exported, set by startExportFile and read when result 877
     * returns.
     */
    var pendingExportUri: Uri? = null
    /**
     * Files of the current share batch whose downloads have not reported yet. Sharing starts when
     * this becomes empty.
     */
    private val pendingDownloads = mutableListOf<FileEntry>()
    private val downloadedFiles: MutableList<FileEntry> = ArrayList()
    /**
     * One provider URI per available file, in the order the files became available. This is
     * exactly what shareVirtualFiles sends.
     */
    private val virtualFileUris = ArrayList<Uri>()
    /**
     * Created in onCreate. Using it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mainHandler: Handler

    /**
     * Each true flag is reset to null before the listener is called, so a second run does nothing.
     * Both refreshes can happen in one run, for example fileChanged true and parentFolderChanged
     * true.
     */
    protected val refreshRunnable = Runnable {
        if (fileChanged != null) {
            if (fileChanged!!) {
                clearFileChanged()
                listener?.refreshAfterDeleteOrUpdateItem()
            }
        }

        if (parentFolderChanged != null) {
            if (parentFolderChanged!!) {
                clearParentFolderChanged()
                listener?.forceRefreshListAfterRename()
            }
        }

    }

    /**
     * Applies recorded changes immediately when the dismissable view closes.
     */
    override fun onDismissed() {
        refreshRunnable.run()
    }

    /**
     * Resets to null rather than false, so onSaveInstanceState then stores nothing for this flag.
     */
    open fun clearFileChanged() {
        fileChanged = null
    }

    open fun clearParentFolderChanged() {
        parentFolderChanged = null
    }

    /**
     * Clearing the three lists first throws away any batch still in progress. For example, with
     * three files of which one is downloaded, one URI is built, two DownloadRequestEvents are
     * posted and sharing waits for two results. If all three are downloaded, sharing happens at
     * once.
     */
    open fun handleFiles(files: List<FileEntry>) {
        pendingDownloads.clear()
        downloadedFiles.clear()
        virtualFileUris.clear()
        // Every file starts as pending, and the loop moves the available ones out.
        pendingDownloads.addAll(files)
        for (virtualFile in files) {
            if (virtualFile.downloaded) {
                pendingDownloads.remove(virtualFile)
                downloadedFiles.add(virtualFile)
                // The URI is filesUri/shareId/parentId/internalName/publicName, the same shape
                // built in startExportFile and the download handler.
                virtualFileUris.add(
                    FilesUris.filesUri.buildUpon().appendPath(virtualFile.shareId)
                        .appendPath(virtualFile.parentId)
                        .appendPath(virtualFile.internalName)
                        .appendPath(virtualFile.publicName)
                        .build()
                )
            } else {
                // A lone missing file is downloaded through DownloadFileActivity. It stays in
                // pendingDownloads, so it is shared only when its DownloadResultEvent arrives.
                if (files.size == 1) {
                    val downloadIntent = Intent(this, DownloadFileActivity::class.java)
                    downloadIntent.putExtra("download_name", virtualFile.uploadName)
                    downloadIntent.putExtra("internal_name", virtualFile.internalName)
                    downloadIntent.putExtra("parent_id", virtualFile.parentId)
                    downloadIntent.putExtra("share_id", virtualFile.shareId)
                    downloadIntent.putExtra("file_name", virtualFile.publicName)
                    downloadIntent.putExtra("content_length", virtualFile.fileSize)
                    downloadIntent.putExtra("EXTRA_IS_WRITABLE", true)
                    downloadIntent.putExtra("IS_FROM_OPTIONS", true)
                    startActivity(downloadIntent)
                } else {
                    // Each file in a multi-file batch is requested on the main bus. uploadName,
                    // internalName, parentId and shareId must be non-null here.
                    ServiceGlobals.mainBus.post(
                        DownloadRequestEvent(
                            virtualFile.uploadName!!,
                            virtualFile.internalName!!,
                            virtualFile.parentId!!,
                            virtualFile.shareId!!,
                            virtualFile.fileSize
                        )
                    )
                }
            }
        }

        // When something is still missing, the download handler in onCreate triggers the share
        // instead.
        if (pendingDownloads.size == 0) {
            shareVirtualFiles()
        }
    }

    /**
     * restartLoader drops an existing loader with id 11, so the file asked for is the one loaded.
     */
    fun loadFile(internalName: String) {
        // Stored before restarting, so onResume and the download handler use this same name.
        this@VirtualFileBaseActivity.internalName = internalName
        val args = Bundle()
        args.putString("EXTRAS_INTERNAL_NAME", this@VirtualFileBaseActivity.internalName)
        LoaderManager.getInstance(this).restartLoader(11, args, loaderCallbacks)
    }

    /**
     * Only id 11 queries real data: filesUriAlt with the internal name appended, all
     * FileStore2.columns, and no selection or sort.
     */
    private val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            if (id == 11) {
                val internalName = args?.getString("EXTRAS_INTERNAL_NAME")
                val uri: Uri = UriUtils.appendPath(FilesUris.filesUriAlt, internalName)
                return CursorLoader(
                    this@VirtualFileBaseActivity,
                    uri,
                    FileStore2.columns,
                    null,
                    null,
                    null
                )
            }

            // Any other id gets a CursorLoader with no URI set.
            return CursorLoader(this@VirtualFileBaseActivity)
        }

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
            if (loader.id == 11) {
                // An empty cursor leaves virtualFile unchanged and skips onFileLoaded.
                if (data.moveToFirst()) {
                    virtualFile = FileStore2.instance.readItem(data)
                    onFileLoaded(virtualFile!!)
                }
            }
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {}
    }

    open fun onFileDeleted(virtualFile: FileEntry) {
    }

    open fun onFileLoaded(virtualFile: FileEntry) {
    }

    /**
     * Does nothing without a current file. RenameActivity receives the four fields that identify
     * the entry.
     */
    fun startRenameFile() {
        if (virtualFile != null) {
            val shareId = virtualFile!!.shareId
            val internalName = virtualFile!!.internalName
            val fileName = virtualFile!!.publicName
            val parentId = virtualFile!!.parentId

            val renameIntent = Intent(this, RenameActivity::class.java)
            renameIntent.putExtra("EXTRAS_SHARE_ID", shareId)
            renameIntent.putExtra("EXTRAS_INTERNAL_NAME", internalName)
            renameIntent.putExtra("EXTRAS_FILE_NAME", fileName)
            renameIntent.putExtra("EXTRAS_PARENT_ID", parentId)
            startActivity(renameIntent)
        }
    }

    /**
     * Stores the source URI, then opens the system document picker with the public name as the
     * suggested title. The chosen destination returns to onActivityResult with request code 877.
     */
    fun startExportFile(virtualFile: FileEntry) {
        pendingExportUri =
            FilesUris.filesUri.buildUpon().appendPath(virtualFile.shareId)
                .appendPath(virtualFile.parentId)
                .appendPath(virtualFile.internalName)
                .appendPath(virtualFile.publicName)
                .build()

        if (pendingExportUri != null) {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            val fileName = virtualFile.publicName
            intent.putExtra(Intent.EXTRA_TITLE, fileName)
            startActivityForResult(intent, 877)
        }
    }

    /**
     * A non-null argument takes the selection path and null takes the current-file path. The
     * selection comes from FileBrowserActivity.itemsToDelete when this activity is one, otherwise
     * from the previous selectedFiles, otherwise from looking up the saved names.
     */
    override fun openSelectedFiles(fromFileBrowser: Boolean?) {
        if (fromFileBrowser != null) {
            (this as? FileBrowserActivity)?.itemsToDelete?.let { selectedFiles = it }
            if (selectedFiles.isEmpty()) {
                val fileList = ArrayList<FileEntry>()
                // Names that no longer resolve in FileStore2 are skipped. If none resolve, the
                // method returns without posting anything.
                for (selectedInternalName in selectedInternalNames!!) {
                    val file = FileStore2.instance.findByInternalName(this, selectedInternalName)
                    if (file != null) {
                        fileList.add(file)
                    }
                }

                if (fileList.size > 0) {
                    selectedFiles = fileList
                } else {
                    return
                }
            }

            // One file gets a SingleRequest and marks loadingInProgress. Several files get one
            // BatchRequest and leave loadingInProgress unchanged.
            if (selectedFiles.size == 1) {
                loadingInProgress = true
                // Reported as lost while loadingInProgress is true. The ErrorHolder handler later
                // calls onNetworkAvailable.
                onNetworkLost()
                TaskExecutor.execute(FileActionRunnable(selectedFiles[0]))
            } else {
                TaskExecutor.execute(FileListRunnable(selectedFiles))
            }

            if (this is FileBrowserActivity) {
                (this as FileBrowserActivity).refreshItems()
            }
        } else {
            // Falls back to a lookup by internalName. If nothing is found, it returns before
            // loadingInProgress is set.
            if (virtualFile == null) {
                virtualFile =
                    FileStore2.instance.findByInternalName(this, internalName!!) ?: return
            }

            loadingInProgress = true
            onNetworkLost()
            TaskExecutor.execute(FileActionRunnable(virtualFile))
        }
    }

    open fun onNetworkLost() {
    }

    open fun onNetworkAvailable() {
    }

    /**
     * Does nothing with no URIs. One URI goes through ShareIntentsKt only when canOpenOrShare
     * accepts it, otherwise a toast is shown.
     */
    fun shareVirtualFiles() {
        if (virtualFileUris.size > 0) {
            val count = virtualFileUris.size
            if (count == 1) {
                val context = applicationContext
                val uri = virtualFileUris[0]

                if (ShareIntentsKt.canOpenOrShare(context, uri)) {
                    val openIntent = ShareIntentsKt.createShareChooser(context, uri)
                    PincodeLockCallbacks.instance!!
                    startActivity(openIntent)
                } else {
                    Toast.makeText(
                        this,
                        R.string.cannot_find_application_to_open_this_type_of_file,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            } else {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND_MULTIPLE
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, virtualFileUris)
                intent.type = "*/*"
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val chooser = Intent.createChooser(intent, getString(R.string.share))
                val resInfoList =
                    packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (resInfoList.size > 0) {
                    PincodeLockCallbacks.instance!!
                    startActivity(chooser)
                } else {
                    Toast.makeText(
                        this,
                        R.string.cannot_find_application_to_open_this_type_of_file,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /** Runs the export that waited for pendingDownloadFile to be downloaded. */
    fun handleFileEntry(file: FileEntry) {
        startExportFile(file)
    }

    /**
     * Makes a one-element batch, so a missing file goes through DownloadFileActivity rather than a
     * bus request.
     */
    fun downloadCurrentFile() {
        if (virtualFile != null) {
            val files = listOf(virtualFile!!)
            handleFiles(files)
        }
    }

    /**
     * Replaces the popup container's content with fade animations. The transaction is added to the
     * back stack so onDelete can remove it.
     */
    fun showPopupFragment(
        virtualFile: FileEntry,
        openButtonVisible: Boolean,
        showEditWithButton: Boolean
    ) {
        popupVisible = false
        val fragment = FileOptionsFragment(virtualFile, openButtonVisible, showEditWithButton)
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            .replace(R.id.popupFragmentContainer, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * virtualFile is captured when this is called, not when the runnable runs.
     */
    fun requestFileUnlock() {
        TaskExecutor.execute(FileStateRunnable(virtualFile, false))
    }

    /**
     * Pops the top back-stack entry synchronously, which removes the popup added by
     * showPopupFragment.
     */
    override fun onDelete() {
        supportFragmentManager.popBackStackImmediate()
    }

    /**
     * Only request 877 is handled. On OK, the source is first copied to a cache file and then
     * written to the chosen URI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        if (requestCode == 877) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    resultData?.data?.let { uri ->
                        pendingExportUri?.let { sourceUri ->
                            val mimeType = contentResolver.getType(sourceUri)
                            // The extension comes from the source's MIME type. For example,
                            // image/png gives temp_file.png, and an unknown type gives temp_file
                            // with no extension.
                            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                            val fileName = "temp_file${if (extension != null) ".$extension" else ""}"
                            // The fixed name in cacheDir means each export overwrites the previous
                            // temp file.
                            val tempFile = File(cacheDir, fileName)
                            tempFile.createNewFile()
                            try {
                                val outputStream = FileOutputStream(tempFile)
                                val inputStream =
                                    contentResolver.openInputStream(sourceUri)
                                if (inputStream != null) {
                                    val buffer = ByteArray(8192)
                                    var bytesRead: Int
                                    // read returns -1 at end of stream, so the loop ends on any
                                    // count of zero or less.
                                    while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                                        outputStream.write(buffer, 0, bytesRead)
                                    }
                                }
                                outputStream.flush()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(
                                    this,
                                    R.string.error_saving_to_files,
                                    Toast.LENGTH_SHORT
                                ).show()
                                pendingDownloadFile = null
                                pendingExportUri = null
                                return
                            }

                            try {
                                val outputStream =
                                    contentResolver.openOutputStream(uri) ?: return

                                // The whole temp file is read into memory and written in one call.
                                val bytes = tempFile.readBytes()
                                outputStream.write(bytes)
                                outputStream.close()
                                Toast.makeText(
                                    this,
                                    R.string.successfully_saved_to_files,
                                    Toast.LENGTH_SHORT
                                ).show()
                            } catch (exception: IOException) {
                                exception.printStackTrace()
                                Toast.makeText(
                                    this,
                                    R.string.error_saving_to_files,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            pendingDownloadFile = null
                            pendingExportUri = null
                        }
                    }
                }

                // Cancelling the picker drops both pending fields.
                Activity.RESULT_CANCELED -> {
                    pendingDownloadFile = null
                    pendingExportUri = null
                }

                else -> {}
            }
        }
    }

    /**
     * After recreation, both flags come back as false rather than null when they were not saved. A
     * fresh start takes internalName from the intent and begins with an empty selection.
     */
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        if (savedState != null) {
            loadingInProgress = savedState.getBoolean("EXTRA_LOADING_IN_PROGRESS", false)
            internalName = savedState.getString("EXTRAS_INTERNAL_NAME")
            fileChanged = savedState.getBoolean("EXTRA_FILE_WAS_CHANGED", false)
            parentFolderChanged =
                savedState.getBoolean("EXTRA_FILE_IN_PARENT_FOLDER_WAS_CHANGED", false)

            selectedInternalNames = savedState.getStringArrayList("EXTRA_SELECTED_FILE_INTERNAL_NAMES")
        } else {
            internalName = intent.getStringExtra("EXTRAS_INTERNAL_NAME")
            selectedInternalNames = ArrayList()
        }

        // An Otto subscriber whose @Subscribe methods the bus calls for each matching event type.
        bulkListener = object : Any() {
            @Subscribe
            fun onConnectionChangedEvent(event: ConnectionEvent) {
                // Even when connected, availability is reported only while no single-file action
                // is running.
                if (event.isConnected) {
                    if (loadingInProgress) {
                        this@VirtualFileBaseActivity.onNetworkLost()
                    } else {
                        this@VirtualFileBaseActivity.onNetworkAvailable()
                    }
                } else {
                    this@VirtualFileBaseActivity.onNetworkLost()
                }
            }

            @Subscribe
            fun onDownloadFileResponse(event: DownloadResultEvent) {
                // Any download result, for any file, reloads the current file's row if loader 11
                // exists.
                if (internalName != null) {
                    LoaderManager.getInstance(this@VirtualFileBaseActivity)
                        .getLoader<Cursor>(11)
                        ?.forceLoad()
                }

                // A failed download is dropped from pending without a URI. If it was the last
                // pending one, the files downloaded before it are shared.
                if (event.error != null) {
                    if (pendingDownloadFile != null && pendingDownloadFile!!.internalName == event.internalName) {
                        pendingDownloadFile = null
                    }

                    if (pendingDownloads.removeAll { it.internalName == event.internalName } && pendingDownloads.size == 0) {
                        shareVirtualFiles()
                    }

                    return
                }

                // On success, the DispatchRunnable for the awaited file is posted 50 ms later on
                // the main looper.
                if (pendingDownloadFile != null && pendingDownloadFile!!.internalName == event.internalName) {
                    Handler(mainLooper).postDelayed(
                        DispatchRunnable(
                            this@VirtualFileBaseActivity,
                            pendingDownloadFile!!
                        ), 50
                    )
                }

                // A matching entry moves from pending to the URI list. The share starts when the
                // last pending entry leaves.
                if (pendingDownloads.isNotEmpty()) {
                    var i = 0
                    while (i < pendingDownloads.size) {
                        val virtualFile = pendingDownloads[i]
                        if (virtualFile.internalName == event.internalName) {
                            pendingDownloads.remove(virtualFile)
                            downloadedFiles.add(virtualFile)
                            virtualFileUris.add(
                                FilesUris.filesUri.buildUpon()
                                    .appendPath(virtualFile.shareId)
                                    .appendPath(virtualFile.parentId)
                                    .appendPath(virtualFile.internalName)
                                    .appendPath(virtualFile.publicName)
                                    .build()
                            )

                            if (pendingDownloads.size == 0) {
                                shareVirtualFiles()
                            }
                        }
                        i++
                    }
                }
            }

            @Subscribe
            fun onDeleteVirtualFileResponse(event: ErrorHolder) {
                // Any ErrorHolder ends the loading state, whatever the outcome.
                loadingInProgress = false
                this@VirtualFileBaseActivity.onNetworkAvailable()
                if (event.throwable == null) {
                    if (virtualFile != null) {
                        this@VirtualFileBaseActivity.onFileDeleted(virtualFile!!)
                    }
                } else {
                    Toast.makeText(this@VirtualFileBaseActivity, R.string.delete_failed, Toast.LENGTH_LONG)
                        .show()
                }
            }

            @Subscribe
            fun onUploadingSuccessfullyFinished(event: UploadFinishedEvent) {
                // An upload of the current file sets fileChanged. An upload of another file into
                // the same parent sets parentFolderChanged. Each flag is set only while paused and
                // is cleared otherwise.
                if (virtualFile == null) {
                    return
                }
                if (event.internalName == virtualFile!!.internalName) {
                    if (paused) {
                        fileChanged = true
                    } else {
                        clearFileChanged()
                    }
                } else {
                    if (event.parentId == virtualFile!!.parentId) {
                        if (paused) {
                            parentFolderChanged = true
                        } else {
                            clearParentFolderChanged()
                        }
                    }
                }
            }

            @Subscribe
            fun onBulkDeleteFailedResponse(response: BulkDeleteFailedEvent) {
                Toast.makeText(this@VirtualFileBaseActivity, R.string.delete_failed, Toast.LENGTH_LONG)
                    .show()
            }
        }

        // Registered once per creation and paired with the unregister in onDestroy.
        ServiceGlobals.mainBus.register(bulkListener)

        mainHandler = Handler(mainLooper)
    }

    /**
     * Unregisters the instance stored in bulkListener before dropping the reference.
     */
    override fun onDestroy() {
        ServiceGlobals.mainBus.unregister(bulkListener)
        bulkListener = null
        super.onDestroy()
    }

    /**
     * paused is set before the refresh, so events arriving after this point are recorded. Any
     * queued refreshRunnable is removed and run once now.
     */
    override fun onPause() {
        paused = true
        mainHandler.removeCallbacks(refreshRunnable)
        refreshRunnable.run()

        super.onPause()
    }


    /**
     * A true flag is cleared here without calling the listener. Because of else-if, at most one
     * flag is cleared per resume.
     */
    override fun onResume() {
        super.onResume()

        paused = false

        if (fileChanged != null && fileChanged!!) {
            clearFileChanged()
        } else if (parentFolderChanged != null && parentFolderChanged!!) {
            clearParentFolderChanged()
        }

        if (this.internalName != null) {
            val args = Bundle()
            args.putString("EXTRAS_INTERNAL_NAME", internalName)

            // initLoader keeps an existing loader 11 and its old arguments. loadFile uses
            // restartLoader to replace them.
            LoaderManager.getInstance(this).initLoader(11, args, loaderCallbacks)
        }
    }

    /**
     * Flags are saved only when non-null, and selection names only when the selection is
     * non-empty.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("EXTRA_LOADING_IN_PROGRESS", loadingInProgress)
        outState.putString("EXTRAS_INTERNAL_NAME", internalName)

        if (fileChanged != null) {
            outState.putBoolean("EXTRA_FILE_WAS_CHANGED", fileChanged!!)
        }

        if (parentFolderChanged != null) {
            outState.putBoolean("EXTRA_FILE_IN_PARENT_FOLDER_WAS_CHANGED", parentFolderChanged!!)
        }

        if (selectedFiles.isNotEmpty()) {
            val list = ArrayList<String?>()
            for (selectedFile in selectedFiles) {
                list.add(selectedFile.internalName)
            }
            outState.putStringArrayList("EXTRA_SELECTED_FILE_INTERNAL_NAMES", list)
        }
    }

    /**
     * With no action running, the current active network decides between available and lost.
     */
    override fun onStart() {
        super.onStart()
        if (loadingInProgress) {
            onNetworkLost()
        } else {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                onNetworkAvailable()
            } else {
                onNetworkLost()
            }
        }
    }

    /**
     * Resolves the root share id, writes it back into virtualFile.shareId, looks up the domain
     * name and token for it, and posts CreatePublicLinkEvent. shareId and internalName must be
     * non-null.
     */
    fun sendShareRequest() {
        // Copied into a local so it stays non-null after the check.
        val virtualFile = virtualFile
        if (virtualFile != null) {
            val context = applicationContext
            val inputShareId = virtualFile.shareId!!

            val shareId = ManagedShareQueries.resolveRootShareId(context, inputShareId, virtualFile.internalName!!)
            virtualFile.shareId = shareId

            val pair = ManagedShareQueries.getDomainAndToken(context, shareId)
            val domainName = pair.first
            val domainToken = pair.second

            ServiceGlobals.mainBus.post(
                CreatePublicLinkEvent(
                    domainToken,
                    virtualFile.internalName!!,
                    virtualFile.shareId!!,
                    domainName
                )
            )
        }
    }

    /**
     * The message depends on isFile. It is handed to a DispatchRunnable posted 100 ms later on the
     * main looper.
     */
    fun showDeleteConfirmation() {
        val vf = virtualFile
        if (vf != null) {
            val message: String =
                if (vf.isFile) getString(R.string.are_you_sure_you_want_to_delete_file) else getString(
                    R.string.are_you_sure_you_want_to_delete_folder
                )

            Handler(mainLooper).postDelayed(
                DispatchRunnable(
                    this@VirtualFileBaseActivity,
                     message
                ), 100
            )
        }
    }

    fun getMainHandler(): Handler {
        return mainHandler
    }

    /**
     * Also captures virtualFile at call time and runs on TaskExecutor.
     */
    fun requestFileLock() {
        TaskExecutor.execute(FileStateRunnable(virtualFile, true))
    }

    /**
     * requestFileLock passes true, giving action 3, and requestFileUnlock passes false, giving
     * action 4. A null file throws on the executor thread.
     */
    class FileStateRunnable(private val file: FileEntry?, private val lock: Boolean) : Runnable {
        override fun run() {
            val action = if(lock) 3 else 4
            ServiceGlobals.syncBus.post(SingleRequest(file!!, action))
        }
    }

    /**
     * The whole list goes to the sync bus as one BatchRequest with action 0.
     */
    class FileListRunnable(private val files: List<FileEntry>) : Runnable {
        override fun run() {
            ServiceGlobals.syncBus.post(
                BatchRequest(files, 0)
            )
        }
    }

    /**
     * Posts action 0 for one file. FileListRunnable posts the same code for a list as a
     * BatchRequest.
     */
    class FileActionRunnable(private val file: FileEntry?) : Runnable {
        override fun run() {
            ServiceGlobals.syncBus.post(SingleRequest(file!!, 0))
        }
    }

    companion object {
        const val NO_FLAGS = 0
    }
}
