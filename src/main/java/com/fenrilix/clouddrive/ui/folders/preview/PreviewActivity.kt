/*
 * Shows a preview of one file and reacts to what the user and the server do with it. onCreate
 * picks a preview fragment from the integer EXTRAS_TYPE extra and gives each toolbar button a
 * ViewerClickHandler with its own code. Callback methods then swap the container's fragment for
 * information screens, while banner fragments replace each other in the banner container. Otto
 * events arrive only between onResume and onPause, since the activity is on the main bus only
 * then. SyncFolderTask runs through TaskExecutor: it sets a folder's sync flag, walks its
 * subfolders breadth-first, then posts a RefreshEvent.
 */
package com.fenrilix.clouddrive.ui.folders.preview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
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
import app.files.util.ManagedShareQueries
import app.filedb.UriUtils
import app.journal.ClientJournalEvent
import app.model.sync.FileEntry
import app.preview.AudioPreviewFragment
import app.preview.PdfPreviewFragment
import app.preview.PdfViewCallbacks
import app.preview.PicturePreviewFragment
import app.preview.PictureZoomFragment
import app.preview.VideoPreviewFragment
import app.preview.ViewerClickHandler
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.service.AudioPlayService
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.clouddrive.ui.folders.FilePreviewInformationFragment
import com.fenrilix.clouddrive.ui.folders.options.FileDetailsActivity
import com.fenrilix.procloud.R
import java.util.ArrayDeque

/**
 * Acts as listener for the PDF viewer, the information fragment, the options popup and the PDF
 * preview, so each of those fragments reports back here.
 */
class PreviewActivity : VirtualFileBaseActivity(), PdfViewCallbacks,
    FilePreviewInformationFragment.FilePreviewListener, FileOptionsFragment.OptionsListener, PdfPreviewFragment.PdfPreviewListener {

    /**
     * Set from EXTRAS_FILE_NAME in onCreate, then replaced by the entry's public name in
     * onFileLoaded.
     */
    lateinit var titleTextView: TextView
    lateinit var deleteConstraintLayout: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // The white status bar with dark icons is set before super.onCreate and only on API 23 or
        // higher, where the light status bar flag exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = getColor(R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_preview)

        val previewTitle = intent.getStringExtra("EXTRAS_FILE_NAME")
        // If the extra is missing, the default 5 picks the "preview not supported" information
        // fragment.
        val previewType = intent.getIntExtra("EXTRAS_TYPE", 5)
        val isWritable = intent.getBooleanExtra("EXTRA_IS_WRITABLE", false)

        val backConstraintLayout = findViewById<ConstraintLayout>(R.id.backConstraintLayout)
        // Back, more, share and delete each get a different integer code, 0 to 3, and the handler
        // acts on that code.
        backConstraintLayout.setOnClickListener(ViewerClickHandler(this, 0))
        titleTextView = findViewById(R.id.titleTextView)
        titleTextView.text = previewTitle

        val moreActionConstraintLayout = findViewById<ConstraintLayout>(R.id.moreActionConstraintLayout)
        moreActionConstraintLayout.setOnClickListener(ViewerClickHandler(this, 1))

        val shareActionConstraintLayout = findViewById<ConstraintLayout>(R.id.shareActionConstraintLayout)
        shareActionConstraintLayout.setOnClickListener(ViewerClickHandler(this, 2))

        deleteConstraintLayout = findViewById(R.id.deleteActionConstraintLayout)
        // The delete button shows only when EXTRA_IS_WRITABLE is true; without the extra it stays
        // hidden.
        deleteConstraintLayout.visibility = if(isWritable) View.VISIBLE else View.GONE
        deleteConstraintLayout.setOnClickListener(ViewerClickHandler(this, 3))

        // Runs only on first creation, because after a recreation the fragment manager restores
        // the fragment it already added, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            // A type outside 0 to 5 gives null, so nothing is added and the container stays empty.
            val fragment: Fragment? = when (previewType) {
                4 -> PdfPreviewFragment(intent.getStringExtra("EXTRAS_INTERNAL_NAME"), intent.getStringExtra("EXTENSION"))
                0 -> PicturePreviewFragment()
                1 -> VideoPreviewFragment()
                2 -> AudioPreviewFragment()
                5 -> FilePreviewInformationFragment(FilePreviewInformationFragment.PreviewState.PREVIEW_NOT_SUPPORTED)
                3 -> PictureZoomFragment()
                else -> null
            }
            if (fragment != null) {
                // The whole set of intent extras becomes the fragment's arguments, so each
                // fragment reads its file details from them.
                fragment.arguments = intent.extras
                val fT = supportFragmentManager.beginTransaction()
                // onFileLoaded finds the fragment again by this tag.
                val tag = "TAG__PREVIEW_FRAGMENT"
                fT.add(R.id.fragment_container, fragment, tag)
                fT.commit()
            }
        }
    }


    /**
     * Called by the main bus while the activity is resumed.
     */
    @Subscribe
    fun onCreatePublicLinkResponse(createPublicLinkResponse: LinkResult) {
        // refreshRunnable runs at once and, when a link exists, is posted again 5000 ms later.
        refreshRunnable.run()
        val publicLink = createPublicLinkResponse.url
        // A null or empty URL counts as a failure and only shows a toast.
        if (!TextUtils.isEmpty(publicLink)) {
            val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip =
                ClipData.newPlainText("Public Link", publicLink)
            clipboard.primaryClip = clip
            val publicLinkBannerFragment =
                PublicLinkBannerFragment()
            val transaction = supportFragmentManager.beginTransaction()
            // replace keeps a single banner in the container, so a new result removes any earlier
            // banner.
            transaction.replace(R.id.bannerFragmentContainer, publicLinkBannerFragment)
            transaction.commit()
            listener = publicLinkBannerFragment
            getMainHandler().postDelayed(refreshRunnable, 5000L)
        } else {
            Toast.makeText(this, R.string.link_creation_failed, Toast.LENGTH_LONG).show()
        }
    }

    @Subscribe
    fun onLockVirtualFileResponse(change: ResultOutcome) {
        refreshRunnable.run()
        val result = change.result
        val entry: ClientJournalEvent? = result?.data?.fileJournalEvent
        // A throwable is checked first, so a failed call shows the error toast even when a result
        // is present.
        if (change.throwable != null) {
            Toast.makeText(this, R.string.communication_failed, Toast.LENGTH_LONG).show()
        } else if (entry != null) {
            // Type 13 shows the locked banner and 14 the unlocked banner; any other type, or a
            // null entry, only runs refreshRunnable once.
            if (entry.clientEventJournalType == 13) {
                val lockedFileBannerFragment =
                    LockedFileBannerFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.bannerFragmentContainer, lockedFileBannerFragment)
                transaction.commit()
                listener = lockedFileBannerFragment
                getMainHandler().postDelayed(refreshRunnable, 5000L)
            } else if (entry.clientEventJournalType == 14) {
                val unlockedFileBannerFragment =
                    UnlockedFileBannerFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.bannerFragmentContainer, unlockedFileBannerFragment)
                transaction.commit()
                listener = unlockedFileBannerFragment
                getMainHandler().postDelayed(refreshRunnable, 5000L)
            }
        }
    }


    override fun onRenderStarted() {

    }

    override fun onPause() {
        // Unregisters before super.onPause, pairing with the register in onResume so the bus never
        // calls a paused activity.
        ServiceGlobals.mainBus.unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ServiceGlobals.mainBus.register(this)
    }

    override fun onNetworkLost() {
        val optionsFragment =
            supportFragmentManager.findFragmentById(R.id.popupFragmentContainer) as? FileOptionsFragment
        optionsFragment?.updateActionVisibility(false)
    }

    override fun onNetworkAvailable() {
        val optionsFragment =
            supportFragmentManager.findFragmentById(R.id.popupFragmentContainer) as? FileOptionsFragment
        optionsFragment?.updateActionVisibility(true)
    }

    override fun onSaveToFiles() {
        // With no loaded virtual file, the request is ignored without any message.
        val entry = virtualFile
            ?: return
        startExportFile(entry)
    }

    override fun onLockFile() {
        val entry = virtualFile
            ?: return
        // Toggles: a locked entry asks for an unlock, anything else asks for a lock.
        if(entry.isLocked) {
            requestFileUnlock()
        } else {
            requestFileLock()
        }
    }

    override fun onDeleteFile() {
        showDeleteConfirmation()
    }

    /**
     * Replaces the preview fragment, so the preview's own state is dropped until the activity is
     * started again.
     */
    override fun onNoConnection() {
        val fragment =
            FilePreviewInformationFragment(FilePreviewInformationFragment.PreviewState.REQUIRES_INTERNET_CONNECTION)

        val fT = supportFragmentManager.beginTransaction()
        fT.replace(R.id.fragment_container, fragment)
        fT.commit()
    }

    override fun onFileLoaded(entry: FileEntry) {
        titleTextView.text = entry.publicName

        // Any fragment with the preview tag is fetched, but only an AudioPreviewFragment gets its
        // name label updated.
        val audioPreviewFragment =
            supportFragmentManager.findFragmentByTag("TAG__PREVIEW_FRAGMENT")
        if (audioPreviewFragment != null && audioPreviewFragment is AudioPreviewFragment){
            val publicName = entry.publicName
            audioPreviewFragment.audioNameTextView!!.text = publicName
        }

        // If the options popup is open, it is rebuilt with the freshly loaded entry so its actions
        // match that entry.
        val isWritable = intent.getBooleanExtra("EXTRA_IS_WRITABLE", false)
        if (popupVisible) {
            showPopupFragment(entry, isWritable, true)
        }
    }

    override fun onLoadFailed() {
        val fragment =
            FilePreviewInformationFragment(FilePreviewInformationFragment.PreviewState.PREVIEW_NOT_SUPPORTED)

        val fT = supportFragmentManager.beginTransaction()
        fT.replace(R.id.fragment_container, fragment)
        fT.commit()
    }

    override fun onConversionError() {
        val fragment = FilePreviewInformationFragment(FilePreviewInformationFragment.PreviewState.NETWORK_ERROR)

        val fT = supportFragmentManager.beginTransaction()
        fT.replace(R.id.fragment_container, fragment)
        fT.commit()
    }

    override fun onCreatePublicLink() {
        sendShareRequest()
    }

    override fun onRetry() {
        finish()
    }

    override fun onTap() {
    }

    override fun onBackPressed() {
        // Defaults to true, so the gallery directory is cleared unless the caller passes false.
        val cleanUpGalleryDir = intent.getBooleanExtra("EXTRAS_CLEAN_UP", true)
        if (cleanUpGalleryDir) {
            MediaFileManager.instance.clearGalleryDir()
        }

        val previewType = intent.getIntExtra("EXTRAS_TYPE", 5)
        // Type 2 is the audio preview, so leaving it sends a stop action to the playback service.
        if (2 == previewType) {
            val audioService =
                Intent(this, AudioPlayService::class.java)
            audioService.action = "AudioPlayService.ACTION_STOP"
            startService(audioService)
        }
        super.onBackPressed()
    }

    override fun onFileDeleted(fileEntry: FileEntry) {
        val messageId = if (fileEntry.isFile) R.string.file_is_deleted else R.string.folder_is_deleted
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show()
        val cleanUpGalleryDir = intent.getBooleanExtra("EXTRAS_CLEAN_UP", true)
        if (cleanUpGalleryDir) {
            MediaFileManager.instance.clearGalleryDir()
        }

        val previewType = intent.getIntExtra("EXTRAS_TYPE", 5)
        if (2 == previewType) {
            val audioService =
                Intent(this, AudioPlayService::class.java)
            audioService.action = "AudioPlayService.ACTION_STOP"
            startService(audioService)
        }
        // Result code 878 is returned to the starting activity before this one closes.
        setResult(878)
        finish()
    }

    override fun onOpenWith() {
        downloadCurrentFile()
    }

    override fun onRename() {
        startRenameFile()
    }

    override fun onDelete() {
        // Popping the back stack takes off the top fragment transaction, such as an open popup.
        supportFragmentManager.popBackStack()
    }

    override fun onShowDetails(entryDetails: Bundle) {
        val intent = Intent(this, FileDetailsActivity::class.java)
        intent.putExtra("EXTRA_FILE_DETAILS", entryDetails)
        startActivity(intent)
    }

    /**
     * Keeps only the application context, so the task holds no reference to the activity while it
     * runs off the UI thread.
     */
    class SyncFolderTask(context: Context, val internalName: String, val sync: Boolean) : Runnable {
        val applicationContext: Context = context.applicationContext

        override fun run() {
            val contentResolver = applicationContext.contentResolver

            // Updates the sync column of the one row whose URI is the files URI plus the internal
            // name.
            contentResolver.update(UriUtils.appendPath(ProviderContract.FilesUris.filesUri, internalName),
                ContentValues(1).apply { put("sync", sync) },
                null, null)

            // Works as a breadth-first queue. Example: folder A with subfolders B and C, where B
            // holds D. A is handled and the queue is [B, C]; then B, giving [C, D]; then C, then
            // D; the next poll returns null and the loop ends.
            val folders = ArrayDeque<String>()
            var lastFolder: String? = internalName
            // The walk ends when poll() returns null on an empty queue. A folder listed among its
            // own subfolders (an entry that is its own parent) ends it too, rather than looping.
            while (lastFolder != null) {
                ManagedShareQueries.setChildrenSync(applicationContext, lastFolder, sync)
                // Get subfolders
                folders.addAll(ManagedShareQueries.listSubFolderNames(applicationContext, lastFolder))
                val nextFolder = folders.poll()
                if (lastFolder == nextFolder) break
                lastFolder = nextFolder
            }
            // Posted once, after the folder and every subfolder reached have been updated.
            ServiceGlobals.syncBus.post(RefreshEvent())
        }
    }

    override fun onAlwaysAvailable() {
        val entry = virtualFile ?: return
        // Passes the opposite of the current sync flag, so each call switches the folder between
        // synced and not synced.
        TaskExecutor.execute(SyncFolderTask(this, entry.internalName, !virtualFile!!.sync))
    }

    override fun onNetworkError() {
        // Only a PDF preview (type 4) is rebuilt with a new fragment; for other types a network
        // error changes nothing here.
        if (intent.getIntExtra("EXTRAS_TYPE", 5) == 4) {
            val fragment = PdfPreviewFragment(intent.getStringExtra("EXTRAS_INTERNAL_NAME"), intent.getStringExtra("EXTENSION"))

            val fT = supportFragmentManager.beginTransaction()
            fT.replace(R.id.fragment_container, fragment)
            fT.commit()
        }
    }

    companion object {
        const val NONE = 0
    }
}
