/*
 * Shows one image full-screen with a horizontal thumbnail strip of the other files from the same
 * folder, plus a title bar, a bottom action bar and a banner area. onCreate binds the views and
 * adds the first preview fragment from the intent extras. When that fragment reports that
 * rendering has started, a loader queries the folder's entries and fills the strip. The
 * recyclerView's tag holds a Boolean that is true while the controls are hidden: HideControlsTask
 * sets it after a 5-second delay, and onTap clears it. Bus responses swap banner fragments in,
 * option callbacks delegate to the base activity, and SyncTask pushes a sync flag down a folder
 * tree.
 */
package com.fenrilix.clouddrive.ui.folders.preview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.base.ui.VirtualFileBaseActivity
import com.squareup.otto.Subscribe
import app.events.dispatch.MediaFileManager
import app.events.dispatch.TaskExecutor
import app.events.model.LinkResult
import app.events.model.ResultOutcome
import syncevents.RefreshEvent
import app.fileoptions.FileOptionsFragment
import app.fileoptions.LockedFileBannerFragment
import app.fileoptions.PublicLinkBannerFragment
import app.fileoptions.UnlockedFileBannerFragment
import app.filedb.FileCursorMapper
import app.filedb.UriUtils
import app.files.util.ManagedShareQueries
import app.model.sync.FileEntry
import app.preview.PdfViewCallbacks
import app.preview.PicturePreviewFragment
import app.preview.PictureZoomFragment
import app.preview.PreviewCallback
import app.preview.PreviewClickHandler
import app.preview.ThumbnailAdapter
import app.preview.TouchHandler
import app.preview.listener.PreviewListener

import com.fenrilix.clouddrive.provider.ProviderContract.FilesUris
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.clouddrive.ui.folders.options.FileDetailsActivity
import com.fenrilix.procloud.R

import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Deque

class PreviewSlideActivity : VirtualFileBaseActivity(), LoaderManager.LoaderCallbacks<List<FileEntry>>, PreviewListener, PdfViewCallbacks, FileOptionsFragment.OptionsListener {

    /**
     * Runnable posted on the handler to slide the controls off screen. The bottom bar moves down
     * and the title bar moves up, each by its own height, and the banner moves down by the bottom
     * bar's height. Nothing happens if the tag already says the controls are hidden.
     */
    inner class HideControlsTask(recyclerView: RecyclerView, titleView: View, bottomView: View, bannerFragment: FrameLayout) : Runnable {

        /**
         * The views are held weakly, so a task still queued in the handler does not keep them from
         * being collected. Each one that is gone is skipped.
         */
        val recyclerRef = WeakReference(recyclerView)
        val topViewRef = WeakReference(titleView)
        val bottomViewRef = WeakReference(bottomView)
        val bannerRef = WeakReference(bannerFragment)

        override fun run() {
            val recyclerView = recyclerRef.get()
            if (recyclerView != null) {
                // onCreate sets the tag to false before this task can run, so the cast holds. Any
                // non-Boolean tag would throw here.
                val tag = recyclerView.tag as Boolean
                if (tag.not()) {
                    // The flag is set before animating so onTap knows that the next tap must bring
                    // the controls back.
                    recyclerView.tag = true

                    val bottomView = bottomViewRef.get()
                    bottomView?.apply {
                        animate().apply {
                            translationY(bottomView.height.toFloat())
                            duration = 100
                            start()
                        }
                    }

                    val topView = topViewRef.get()
                    topView?.apply {
                        animate().apply {
                            translationY(-topView.height.toFloat())
                            duration = 100
                            start()
                        }
                    }

                    val bannerView = bannerRef.get()
                    // The banner offset is the bottom bar's height, so the banner only moves while
                    // the bottom view is still reachable.
                    if (null != bottomView && null != bannerView) {
                        bannerView.animate().apply {
                            translationY(bottomView.height.toFloat())
                            duration = 100
                            start()
                        }

                    }
                }
            }
        }
    }

    /**
     * Runs one content query on a background thread. It uses FileCursorMapper's columns, a
     * selection string from resources, parentId as the only argument and orderBy as the sort
     * order. Each row is then mapped to a FileEntry. parentId must be non-null or the query line
     * throws.
     */
    class PreviewLoader(context: Context, val parentId: String?, val orderBy: String?) : AsyncTaskLoader<List<FileEntry>>(context) {

        override fun loadInBackground(): List<FileEntry> {
            val context = context
            val contentResolver = context.contentResolver

            val cursor = contentResolver.query(
                FilesUris.filesUriAlt, FileCursorMapper.columns,
                context.getString(R.string.sql_selection__downloaded_images_in_folder),
                arrayOf(parentId!!), orderBy
            )

            val result = mutableListOf<FileEntry>()

            // A null cursor yields an empty list, which onLoadFinished reports to the user as a
            // failure to open the file.
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    val file = FileCursorMapper.fromCursor(cursor)
                    result.add(file)
                }
                cursor.close()
            }

            return result
        }
    }

    lateinit var titleView: TextView
    lateinit var progressBar: ProgressBar
    lateinit var recyclerView: RecyclerView
    /**
     * Set in onCreate before any loader is started; the loader callbacks rely on that with !!.
     */
    var adapter: ThumbnailAdapter? = null
    lateinit var titleLayout: ConstraintLayout
    lateinit var bottomLayout: ConstraintLayout
    lateinit var deleteLayout: ConstraintLayout
    lateinit var bannerContainer: FrameLayout
    /**
     * Built at the end of onCreate, after all the views it animates are bound.
     */
    var hideControlsTask: HideControlsTask? = null
    /**
     * Created while the activity is constructed on the main thread, so posted tasks run on the
     * main looper.
     */
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        // On API 23 and later, the status bar is made white with the light-status-bar flag, so its
        // icons are drawn dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = getColor(R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slide_preview)
        recyclerView = findViewById(R.id.recyclerView)
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager
        adapter = ThumbnailAdapter(
            applicationContext,
            resources.getDimensionPixelSize(R.dimen.image_preview__horizontal_gallery__height), this
        )
        // false means the controls are visible. It must be set before HideControlsTask or onTap
        // cast the tag.
        recyclerView.tag = false
        recyclerView.adapter = adapter
        val folderWritable = intent.getBooleanExtra("EXTRA_IS_WRITABLE", false)
        recyclerView.setOnTouchListener(TouchHandler(this))
        titleView = findViewById(R.id.titleTextView)
        progressBar = findViewById(R.id.dataLoadingProgressbar)
        // Every action view gets a PreviewClickHandler, told apart only by its integer code.
        findViewById<ConstraintLayout>(R.id.backConstraintLayout).setOnClickListener(
            PreviewClickHandler(
                this,
                0
            )
        )
        titleLayout = findViewById(R.id.titleLayout)
        bottomLayout = findViewById(R.id.bottomConstraintLayout)
        findViewById<ConstraintLayout>(R.id.moreActionConstraintLayout).setOnClickListener(
            PreviewClickHandler(
                this,
                1
            )
        )
        findViewById<ConstraintLayout>(R.id.shareActionConstraintLayout).setOnClickListener(
            PreviewClickHandler(
                this,
                2
            )
        )
        deleteLayout = findViewById(R.id.deleteActionConstraintLayout)
        // The delete action is shown only when the caller marked the folder writable; the extra
        // defaults to false.
        deleteLayout.visibility = if (folderWritable) View.VISIBLE else View.GONE
        deleteLayout.setOnClickListener(PreviewClickHandler(this, 3))
        bannerContainer = findViewById(R.id.bannerFragmentContainer)

        // On a fresh start the first preview fragment is added here. After recreation the fragment
        // manager restores it, and only internalName has to be read back.
        if (null == savedInstanceState) {
            val intent = intent
            internalName = intent.getStringExtra("EXTRAS_INTERNAL_NAME")
            val fileName = intent.getStringExtra("EXTRAS_FILE_NAME")
            // An empty or missing name leaves the layout's text until onFileLoaded sets the public
            // name.
            if (TextUtils.isEmpty(fileName).not()) {
                titleView.text = fileName
            }
            val fileUrl = intent.getStringExtra("EXTRAS_FILE_URI")

            val finalUrl = Uri.parse(fileUrl)

            // A type of 0 picks the zoomable fragment. Any other value, including the default of 1
            // when the extra is missing, picks the plain preview.
            val previewType = intent.getIntExtra("EXTRAS_TYPE", 1)
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            val previewFragment: Fragment = if (previewType == 0) {
                PictureZoomFragment()
            } else {
                PicturePreviewFragment()
            }
            val args = Bundle()
            args.putString("EXTRAS_FILE_URI", finalUrl.toString())
            previewFragment.arguments = args
            // The fragment is tagged with internalName so clearFileChanged can find the current
            // preview with findFragmentByTag.
            fragmentTransaction.add(R.id.fragment_container, previewFragment, internalName)
            fragmentTransaction.commit()
        } else {
            internalName = savedInstanceState.getString("EXTRAS_INTERNAL_NAME")
        }
        hideControlsTask = HideControlsTask(recyclerView, titleLayout, bottomLayout, bannerContainer)
    }

    /**
     * args are the activity's intent extras passed by initLoader or restartLoader; an activity
     * started without extras makes the !! throw.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<FileEntry>> {
        val parentId = args!!.getString("EXTRAS_PARENT_ID")
        val orderBy = args.getString("EXTRAS_ORDER_BY")
        return PreviewLoader(applicationContext, parentId, orderBy)
    }

    /**
     * An empty result only shows a toast. Otherwise the adapter gets the list and the current
     * selection, and the strip scrolls to the entry whose internalName matches. The loop does not
     * stop at the first match, so if entries 2 and 5 both matched, position 5 would win. The
     * progress bar is hidden in both cases.
     */
    override fun onLoadFinished(loader: Loader<List<FileEntry>>, filesList: List<FileEntry>) {
        if (filesList.isEmpty()) {
            Toast.makeText(this, R.string.failed_to_open_the_file, Toast.LENGTH_LONG).show()
        } else {
            adapter!!.items = filesList
            adapter!!.selectedInternalName = internalName
            adapter!!.notifyDataSetChanged()
            var i = 0
            for (loadedEntry in filesList) {
                if (loadedEntry.internalName == internalName) {
                    recyclerView.scrollToPosition(i)
                }
                i++
            }
            // The auto-hide countdown starts only once thumbnails are on screen.
            resetAutoHideTimer()
        }
        progressBar.setVisibility(View.GONE)
    }

    /**
     * Removing before posting keeps at most one hide pending, so each call restarts the full 5000
     * ms countdown.
     */
    fun resetAutoHideTimer() {
        val localTask = hideControlsTask
        if (localTask != null) {
            handler.removeCallbacks(localTask)
            handler.postDelayed(localTask, 5000L)
        }
    }

    /**
     * Drops the list and selection so the adapter holds no entries from a reset loader.
     */
    override fun onLoaderReset(loader: Loader<List<FileEntry>>) {
        adapter!!.items = null
        adapter!!.selectedInternalName = null
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Called when a thumbnail is picked; every pick restarts the auto-hide timer, and picking the
     * image already shown does nothing else. The suffix is uppercased and checked against the zoom
     * fragment's list first, so a suffix in both lists opens the zoom view. The new URI is
     * stableFilesUri followed by shareId, parentId, internalName and publicName; for example,
     * share s1, parent p1, name abc, public name photo.jpg gives …/s1/p1/abc/photo.jpg.
     */
    override fun openFile(loadedEntry: FileEntry) {
        resetAutoHideTimer()
        if (loadedEntry.internalName == internalName) {
            return
        }
        val ext = loadedEntry.fileTypeSuffix
        if (TextUtils.isEmpty(ext)) {
            Toast.makeText(this, R.string.failed_to_open_the_file, Toast.LENGTH_LONG).show()
        } else {
            val capitalizedExt = ext!!.uppercase()
            var previewFragment: Fragment? = null
            if (listOf(*PictureZoomFragment.IMAGE_EXTENSIONS).contains(capitalizedExt)) {
                previewFragment = PictureZoomFragment()
            } else if (listOf(*PicturePreviewFragment.IMAGE_EXTENSIONS).contains(capitalizedExt)) {
                previewFragment = PicturePreviewFragment()
            }
            if (previewFragment != null) {
                // internalName changes before the replace so the new fragment is tagged with the
                // new name and later lookups find it.
                internalName = loadedEntry.internalName
                titleView.text = loadedEntry.publicName

                val finalUri = FilesUris.stableFilesUri.buildUpon()
                    .appendPath(loadedEntry.shareId)
                    .appendPath(loadedEntry.parentId)
                    .appendPath(loadedEntry.internalName)
                    .appendPath(loadedEntry.publicName)
                    .build()
                loadFile(loadedEntry.internalName)
                val b = Bundle()
                b.putString("EXTRAS_FILE_URI", finalUri.toString())
                previewFragment.arguments = b
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.fragment_container, previewFragment, internalName)
                // Allowing state loss keeps a pick made after onSaveInstanceState from throwing,
                // though the replacement may then be missing after a restore.
                fragmentTransaction.commitAllowingStateLoss()
            } else {
                Toast.makeText(this, R.string.failed_to_open_the_file, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Acts only while the controls are hidden, so a tap on visible controls does not postpone
     * hiding. It cancels any pending hide, clears the flag, animates the bars back to offset 0,
     * and then schedules the next hide 5000 ms later.
     */
    override fun onTap() {
        val hidden = recyclerView.tag as Boolean
        if (hidden) {
            val localTask = hideControlsTask
            if (localTask != null) {
                handler.removeCallbacks(localTask)
            }
            recyclerView.tag = false
            bottomLayout.animate().apply {
                translationY(0f)
                duration = 100
                start()
            }
            titleLayout.animate().apply {
                translationY(0f)
                duration = 100
                start()
            }
            // listener is non-null only once a banner fragment has been shown, so the banner is
            // brought back only in that case.
            if (null != listener) {
                bannerContainer.animate().apply {
                    translationY(0f)
                    duration = 100
                    start()
                }
            }
            if (localTask != null) {
                handler.postDelayed(localTask, 5000L)
            }
        }
    }

    override fun onBackPressed() {
        // The extra defaults to true, so the gallery directory is cleared unless the caller passes
        // false.
        val cleanUp = intent.getBooleanExtra("EXTRAS_CLEAN_UP", true)
        if (cleanUp) {
            MediaFileManager.instance.clearGalleryDir()
        }
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onFileDeleted(file: FileEntry) {
        Toast.makeText(
            this, if (file.isFile) R.string.file_is_deleted else R.string.folder_is_deleted,
            Toast.LENGTH_LONG
        ).show()
        val cleanUp = intent.getBooleanExtra("EXTRAS_CLEAN_UP", true)
        if (cleanUp) {
            MediaFileManager.instance.clearGalleryDir()
        }
        // The caller receives result code 878 after a deletion; clean-up follows the same rule as
        // the back press.
        setResult(878)
        finish()
    }

    override fun onFileLoaded(file: FileEntry) {
        titleView.text = file.publicName
        val folderWritable = intent.getBooleanExtra("EXTRA_IS_WRITABLE", false)
        // An open options popup is rebuilt for the newly loaded file, using the writable flag from
        // the intent.
        if (popupVisible) {
            showPopupFragment(file, folderWritable, true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Restored in onCreate so the current image survives recreation.
        outState.putString("EXTRAS_INTERNAL_NAME", internalName)
    }

    @Subscribe
    fun onLockVirtualFileResponse(result: ResultOutcome) {
        refreshRunnable.run()
        val event = result.result?.data?.fileJournalEvent
        if (result.throwable != null) {
            Toast.makeText(this, R.string.communication_failed, Toast.LENGTH_LONG).show()
        } else {
            if (null != event) {
                if (event.clientEventJournalType == 13) {

                    val lockFragment = LockedFileBannerFragment()
                    val ft = supportFragmentManager.beginTransaction()
                    ft.replace(R.id.bannerFragmentContainer, lockFragment)
                    ft.commit()
                    listener = lockFragment
                    getMainHandler().postDelayed(refreshRunnable, 5000)
                } else if (event.clientEventJournalType == 14) {
                    val unlockFragment = UnlockedFileBannerFragment()
                    val ft = supportFragmentManager.beginTransaction()
                    ft.replace(R.id.bannerFragmentContainer, unlockFragment)
                    ft.commit()
                    listener = unlockFragment
                    getMainHandler().postDelayed(refreshRunnable, 5000)
                }
            }
        }
    }

    @Subscribe
    fun onCreatePublicLinkResponse(event: LinkResult) {
        refreshRunnable.run()
        val publicLink = event.url
        if (TextUtils.isEmpty(publicLink)) {
            Toast.makeText(this, R.string.link_creation_failed, Toast.LENGTH_LONG).show()
        } else {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

            val clip = ClipData.newPlainText("Public Link", publicLink)
            clipboard.setPrimaryClip(clip)

            val linkCreatedFragment = PublicLinkBannerFragment()
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.bannerFragmentContainer, linkCreatedFragment)
            ft.commit()
            listener = linkCreatedFragment
            getMainHandler().postDelayed(refreshRunnable, 5000)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with onPause, so the @Subscribe handlers only receive events
        // while the activity is in the foreground.
        ServiceGlobals.mainBus.register(this)
    }

    override fun onOpenWith() {
        downloadCurrentFile()
    }

    override fun onPause() {
        ServiceGlobals.mainBus.unregister(this)
        super.onPause()
    }

    override fun onNetworkAvailable() {
        // Looks up the options popup, if present, so its actions can be enabled while the network
        // is up.
        val loadedFrag = supportFragmentManager.findFragmentById(R.id.popupFragmentContainer)
        if (loadedFrag is FileOptionsFragment) {
            loadedFrag.updateActionVisibility(true)
        }
    }

    override fun onNetworkLost() {
        // The same lookup disables the popup's actions when the network drops.
        val loadedFrag = supportFragmentManager.findFragmentById(R.id.popupFragmentContainer)
        if (loadedFrag is FileOptionsFragment) {
            loadedFrag.updateActionVisibility(false)
        }
    }

    override fun onDeleteFile() {
        showDeleteConfirmation()
    }

    override fun onAlwaysAvailable() {
        val virtualFile = virtualFile
        if (virtualFile != null) {
            // Passes the inverse of the current sync flag, so each call toggles it for the file
            // and everything below it.
            TaskExecutor.execute(SyncTask(this, virtualFile.internalName, virtualFile.sync.not()))
        }
    }

    override fun onLockFile() {
        val virtualFile = virtualFile
        virtualFile?.run {
            // Requests unlock for a locked file and lock otherwise; nothing happens when no file
            // is loaded.
            if (virtualFile.isLocked) {
                requestFileUnlock()
            } else {
                requestFileLock()
            }
        }
    }

    override fun onCreatePublicLink() {
        sendShareRequest()
    }

    override fun onSaveToFiles() {
        val virtualFile = virtualFile
        // Export starts only when a file is loaded.
        virtualFile?.run {
            startExportFile(virtualFile)
        }
    }

    override fun onShowDetails(fileDetails: Bundle) {
        val fileSaveIntent = Intent(this, FileDetailsActivity::class.java)
        fileSaveIntent.putExtra("EXTRA_FILE_DETAILS", fileDetails)
        startActivity(fileSaveIntent)
    }

    override fun onRename() {
        startRenameFile()
    }

    /**
     * After the base clean-up, the gallery directory is cleared and the current preview, found by
     * its internalName tag, is told it is complete if it implements PreviewCallback.
     */
    override fun clearFileChanged() {
        super.clearFileChanged()
        MediaFileManager.instance.clearGalleryDir()
        val last = supportFragmentManager.findFragmentByTag(internalName)
        if (last is PreviewCallback) {
            last.onComplete()
        }
    }

    override fun clearParentFolderChanged() {
        super.clearParentFolderChanged()
        MediaFileManager.instance.clearGalleryDir()
        // Uses loader id 7759 with the intent extras and forces a reload; its results also arrive
        // in onLoadFinished.
        supportLoaderManager.restartLoader(7759, intent.extras, this)
            .forceLoad()
    }

    override fun onDelete() {
        supportFragmentManager.popBackStack()
    }

    override fun onRenderStarted() {
        // initLoader reuses loader 0 if it already exists. forceLoad is needed because an
        // AsyncTaskLoader that does not override onStartLoading never starts loading by itself.
        supportLoaderManager.initLoader(0, intent.extras, this).forceLoad()
    }

    /**
     * Writes the new sync value to the file's own row. It then walks the folder tree
     * breadth-first, applying the value to each folder's children and queueing that folder's
     * subfolders. Finally it posts a RefreshEvent on the sync bus. The application context is kept
     * so the task does not hold the activity.
     */
    class SyncTask(context: Context, val internalName: String, val sync: Boolean) : Runnable {

        val appContext: Context = context.applicationContext

        override fun run() {
            val contentResolver = appContext.contentResolver
            contentResolver.update(UriUtils.appendPath(FilesUris.filesUriAlt, internalName),
                ContentValues().apply { put("sync", sync) }, null, null)

            // Update sync for subfolders
            val queue: Deque<String> = ArrayDeque()
            queue.add(internalName)
            while (queue.isNotEmpty()) {
                val folderName = queue.poll()
                // The cast only removes nullability: the loop condition guarantees poll returns an
                // element.
                ManagedShareQueries.setChildrenSync(appContext, folderName as String, sync)
                queue.addAll(ManagedShareQueries.listSubFolderNames(appContext, folderName))
                // If the folder just handled is now at the head of the queue, as when a folder
                // lists itself as its own subfolder, the walk stops. This only compares against
                // the head, not the whole queue.
                if (folderName == queue.peek()) {
                    queue.clear()
                }
            }
            ServiceGlobals.syncBus.post(RefreshEvent())
        }
    }

    companion object {
        const val INITIAL_INDEX = 0
    }
}
