package com.fenrilix.clouddrive.ui.folders

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import app.events.dispatch.TaskExecutor
import app.events.sync.PermissionDeniedEvent
import app.events.ui.ImportImagesRequest
import com.fenrilix.clouddrive.ui.acceptfiles.PickFolderActivity
import com.fenrilix.clouddrive.ui.upload.CameraActivity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.auth.AuthStateManager
import app.auth.AuthUrls
import app.base.ui.BaseFragment
import app.base.ui.FileBrowserClickListener
import app.dispatch.DispatchRunnable
import app.base.ui.SearchResultsAdapter
import app.base.ui.ShareListFragment
import app.base.ui.FileSelection
import app.base.ui.FolderListFragment
import app.base.ui.FolderStack
import app.base.ui.HideViewRunnable
import app.base.ui.LogoutPopupFragment
import app.base.ui.DeleteCacheConfirmationFragment
import app.events.dispatch.MediaFileManager
import app.files.util.ManagedShareQueries
import app.ui.files.KeepDownloadedFilesFragment
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.ui.folders.download.DownloadFileActivity
import deviceevents.CleanupEvent
import app.backup.MainFragment
import app.backup.EditProfileFragment
import app.base.ui.ProfilePictureSourceFragment
import java.io.File
import app.base.ui.VirtualFileBaseActivity
import app.events.FileClickEvent
import app.events.FileMenuEvent
import app.events.FileSyncEvent
import app.events.OpenFileEvent
import app.events.SelectedItemsEvent
import app.events.DownloadNextFileEvent
import app.events.DownloadProcessorServiceFinishedEvent
import app.events.UploadNextFileEvent
import app.events.UploadProcessorServiceFinishedEvent
import app.events.ToggleSelectionModeEvent
import app.fileoptions.SelectionFileOptionsFragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenrilix.clouddrive.provider.ProviderContract.FilesUris
import events.DownloadRequestEvent
import events.FileActionEvent
import app.events.model.LinkResult
import app.events.model.ResultOutcome
import app.filedb.FileStore2
import app.filedb.UriUtils
import app.fileoptions.FileOptionsFragment
import app.fileoptions.LockedFileBannerFragment
import app.fileoptions.PublicLinkBannerFragment
import app.fileoptions.UnlockedFileBannerFragment
import app.fileoptions.ShareOptionsPopupFragment
import app.fileoptions.SortOptionsFragment
import app.model.sync.FileEntry
import app.preview.PreviewIntents
import app.settings.AppSettings
import com.fenrilix.clouddrive.ui.PincodeActivity
import app.ui.RootShareListFragment
import com.fenrilix.clouddrive.CloudDriveApplication
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.clouddrive.ui.folders.options.FileDetailsActivity
import com.fenrilix.clouddrive.ui.folders.options.ShareOptionsActivity
import com.fenrilix.clouddrive.ui.folders.preview.PreviewActivity
import com.fenrilix.clouddrive.ui.login.LoadingActivity
import com.fenrilix.procloud.R
import com.google.android.material.snackbar.Snackbar
import com.squareup.otto.Subscribe
import java.lang.ref.WeakReference
import java.util.LinkedList
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

/** No client id is named elsewhere in the app. */
private const val CLIENT_ID = "clouddrive-android"

/**
 * The main screen: the shares and folders of the signed-in user. The browse tab shows
 * RootShareListFragment, whose container holds the share list and then the folders opened from it.
 */
class FileBrowserActivity : VirtualFileBaseActivity(), RootShareListFragment.RootShareListener,
    SortOptionsFragment.SortOptionsListener, ShareOptionsPopupFragment.ShareOptionsPopupFragmentListener,
    LogoutPopupFragment.LogoutConfirmationListener, SelectionFileOptionsFragment.SelectionFileOptionsFragmentListener,
    KeepDownloadedFilesFragment.KeepDownloadedFilesFragmentListener, DeleteCacheConfirmationFragment.DeleteCacheConfirmationListener,
    ProfilePictureSourceFragment.SelectMediaSourceFragmentListener, FileOptionsFragment.OptionsListener {

    /** How a folder lists its items. */
    enum class ViewMode { LIST_VIEW, THUMBNAIL_VIEW }

    /** A page that lists one folder. */
    interface FolderHost {
        fun getParentId(): String
        fun getShareId(): String
        fun clearSelections()
        fun onSortChanged(orderBy: Int, ascending: Boolean)
        fun getTitle(): String
        fun resetTimestamp()
    }

    /** A page that lists the shares. */
    interface Reloadable {
        fun getTitle(): String
        fun onReloadRequested(sortType: Int, reverse: Boolean)
    }

    /** A page of the browse tab that Back pops together with the folder stack. */
    open class BrowserFragment : Fragment()

    @JvmField
    var rootShareListFragment: RootShareListFragment? = null

    @JvmField
    var tabViewPager: ViewPager2? = null

    @JvmField
    var itemsToDelete: List<FileEntry>? = null

    @JvmField
    val snackbarQueue = LinkedList<WeakReference<Snackbar>>()

    private var sortOrder = 0
    private var ascending = true
    private var viewMode = ViewMode.LIST_VIEW

    fun getSortOrder(): Int = sortOrder

    fun getAscending(): Boolean = ascending

    /** The page shown in the browse tab: the share list or a folder. */
    private fun currentPage(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    private fun selection(): FileSelection? = (currentPage() as? FolderListFragment)?.let {
        if (it.recyclerView.adapter === it.getFolderAdapter()) it.getFolderAdapter().selection else it.getThumbnailsAdapter().selection
    }

    fun getSelectedItems(): List<FileEntry> {
        val selection = selection() ?: return ArrayList()
        return (selection.selectedFiles + selection.selectedFolders).mapNotNull { FileStore2.instance.findByInternalName(this, it) }
    }

    fun handleSelection(files: List<FileEntry>) {
        handleFiles(files)
    }

    /** The selection was acted on (deleted): selection mode ends and the folder reloads. */
    fun refreshItems() {
        onOptionsDismissed()
        refresh(false)
    }

    /** Reloads the page shown; force also asks the server for the folder's changes. */
    fun refresh(force: Boolean) {
        when (val page = currentPage()) {
            is FolderListFragment -> {
                page.onSortChanged(sortOrder, ascending)
                // The sort bar shows only over a folder with items.
                getMainHandler().post(DispatchRunnable(page, this))
            }
            is Reloadable -> page.onReloadRequested(sortOrder, !ascending)
        }
        if (force) {
            (currentPage() as? FolderListFragment)?.loadFolder()
        }
    }

    fun updateProgress(progress: Int, max: Int, indeterminate: Boolean) {
        rootShareListFragment?.uploadProgressBar?.let {
            it.isIndeterminate = indeterminate
            it.max = max
            it.progress = progress
        }
    }

    /** The upload status bar shows while uploads are queued or running; a tap on it opens the queue. */
    @Subscribe
    fun onUploadNextFile(event: UploadNextFileEvent) {
        val page = rootShareListFragment ?: return
        page.uploadTextView.text = MediaFileManager.instance.formatProgress(this, R.string.uploading_size_of_size, event.progress, event.totalBytes)
        page.uploadStatusBarConstraintLayout.visibility = View.VISIBLE
        updateProgress(event.progress, 100, false)
    }

    @Subscribe
    fun onUploadsFinished(event: UploadProcessorServiceFinishedEvent) {
        getMainHandler().post(HideViewRunnable(this, 0))
    }

    /** The download status bar shows while downloads run. */
    @Subscribe
    fun onDownloadNextFile(event: DownloadNextFileEvent) {
        val page = rootShareListFragment ?: return
        page.downloadTextView.text = MediaFileManager.instance.formatProgress(this, R.string.downloading_size_of_size, event.progress, event.totalBytes)
        page.downloadProgressBar.progress = event.progress
        page.downloadStatusBarConstraintLayout.visibility = View.VISIBLE
    }

    @Subscribe
    fun onDownloadsFinished(event: DownloadProcessorServiceFinishedEvent) {
        getMainHandler().post(HideViewRunnable(this, 1))
    }

    @Subscribe
    fun onUpdatedNumberOfSelectedItemsEvent(event: SelectedItemsEvent) {
        selectionHeader()?.selectedCountTextView?.text = event.count.toString()
    }

    private fun selectionHeader() =
        supportFragmentManager.findFragmentByTag(TAG_SELECTION) as? SelectionFileOptionsFragment

    /** Selection mode shows the header with the count and the actions on the selected items. */
    @Subscribe
    fun onToggleSelectionMode(event: ToggleSelectionModeEvent) {
        findViewById<View>(R.id.selectionActionsLayout).visibility = if (event.enabled) View.VISIBLE else View.GONE
        if (event.enabled && selectionHeader() == null) {
            supportFragmentManager.beginTransaction().add(R.id.popupFragmentContainer, SelectionFileOptionsFragment(), TAG_SELECTION).commitNow()
            onUpdatedNumberOfSelectedItemsEvent(SelectedItemsEvent(selection()?.selectedCount ?: 0))
        } else if (!event.enabled) {
            selectionHeader()?.let { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        }
    }

    /** The header's close ends selection mode. */
    override fun onOptionsDismissed() {
        (currentPage() as? FolderHost)?.clearSelections()
        onToggleSelectionMode(ToggleSelectionModeEvent(false))
    }

    /** A search result was tapped. */
    @Subscribe
    fun onSearchResult(event: FileActionEvent) {
        openEntry(event.file)
    }

    /**
     * Lists the files and folders whose name holds the term in the page shown; an empty term
     * brings the page's own list back.
     */
    private fun search(term: String) {
        val page = currentPage()
        val recycler = when (page) {
            is ShareListFragment -> page.recycler
            is FolderListFragment -> page.recyclerView
            else -> return
        }
        if (term.isEmpty()) {
            when (page) {
                is ShareListFragment -> page.attachAdapter()
                is FolderListFragment -> if (viewMode == ViewMode.LIST_VIEW) page.switchToListView() else page.switchToThumbnailView()
            }
            return
        }
        val results = recycler.adapter as? SearchResultsAdapter ?: SearchResultsAdapter(this).also {
            recycler.layoutManager = LinearLayoutManager(this)
            recycler.adapter = it
            recycler.setEmptyView(if (page is ShareListFragment) page.emptySearchConstraintLayout else (page as FolderListFragment).emptySearchConstraintLayout)
        }
        results.swapCursor(contentResolver.query(FilesUris.filesUriAlt, FileStore2.columns, "public_name LIKE ?",
            arrayOf("%$term%"), "public_name COLLATE NOCASE ASC"))
    }

    /** A share row was tapped: its root folder opens. */
    @Subscribe
    fun onShareClicked(event: FileClickEvent) {
        openFolder(event.file)
    }

    @Subscribe
    fun onOpenFile(event: OpenFileEvent) {
        openEntry(event.file)
    }

    @Subscribe
    fun onFileMenu(event: FileMenuEvent) {
        virtualFile = event.file
        showPopupFragment(event.file, true, false)
    }

    @Subscribe
    fun onShareOptions(event: FileSyncEvent) {
        showPopup(ShareOptionsPopupFragment(event.shareId, event.publicName, event.sync))
    }

    /** Folders open in the browse tab; files in their preview, or downloaded and offered to other apps. */
    fun openEntry(file: FileEntry) {
        if (!file.isFile) {
            openFolder(file)
            return
        }
        if (!file.downloaded) return startDownload(file)
        val intent = PreviewIntents.createPreviewIntent(this, file, previewOrderBy(), true)
        if (intent != null) startActivity(intent) else handleFiles(listOf(file))
    }

    private fun openFolder(folder: FileEntry) {
        FolderStack.folderStack.push(FolderStack.FolderEntry(folder))
        val fragment = FolderListFragment(viewMode)
        fragment.arguments = bundleOf("parent_id" to folder.internalName, "EXTRA_SHARE_ID" to folder.shareId, "name" to folder.publicName)
        supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).addToBackStack(null).commit()
    }

    private fun showPopup(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
            .add(R.id.popupFragmentContainer, fragment).addToBackStack(null).commit()
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            FileBrowserClickListener(this, 3).onClick(null)
        } else {
            super.onBackPressed()
        }
    }

    /** As in the folder picker: the search field's focus shows the Cancel text, and cancel hides it. */
    override fun onSearchFocusChanged(searchFocus: Boolean) {
        if (searchFocus) rootShareListFragment?.searchViewCancelTextView?.visibility = View.VISIBLE
    }

    override fun onSelectionModeClicked() {
        val page = currentPage() as? FolderListFragment ?: return
        val selection = selection() ?: return
        selection.setSelectionMode(!selection.selectionMode)
        page.recyclerView.adapter?.notifyDataSetChanged()
        onToggleSelectionMode(ToggleSelectionModeEvent(selection.selectionMode))
    }

    override fun onSearchCancelled() {
        rootShareListFragment?.searchViewCancelTextView?.visibility = View.GONE
        rootShareListFragment?.searchView?.setQuery("", false)
        rootShareListFragment?.searchView?.clearFocus()
        search("")
    }

    /** Outside selection mode, select all turns it on first: every item is then selected. */
    override fun onSelectAllClicked() {
        val page = currentPage() as? FolderListFragment ?: return
        val cursor = page.getFolderAdapter().cursor ?: return
        if (selection()?.selectionMode == false) onSelectionModeClicked()
        val all = ArrayList<FileEntry>()
        if (cursor.moveToFirst()) {
            do {
                all.add(FileStore2.instance.readItem(cursor))
            } while (cursor.moveToNext())
        }
        selection()?.toggleAll(all)
        page.recyclerView.adapter?.notifyDataSetChanged()
        onUpdatedNumberOfSelectedItemsEvent(SelectedItemsEvent(selection()?.selectedCount ?: 0))
    }

    override fun onViewModeClicked() {
        viewMode = if (viewMode == ViewMode.LIST_VIEW) ViewMode.THUMBNAIL_VIEW else ViewMode.LIST_VIEW
        val page = currentPage() as? FolderListFragment ?: return
        if (viewMode == ViewMode.LIST_VIEW) page.switchToListView() else page.switchToThumbnailView()
    }

    override fun onQueryTextSubmit(searchTerm: String) {
        search(searchTerm)
    }

    override fun onQueryTextChange(searchTerm: String) {
        search(searchTerm)
    }

    /** The folder's actions upload from the device (0) and take a photo (8) into the folder shown. */
    override fun onViewsBound() {
        showSort()
        val page = rootShareListFragment?.uploadStatusBarConstraintLayout?.parent as? View ?: return
        page.findViewById<View>(R.id.uploadFromDeviceTextView).setOnClickListener(FileBrowserClickListener(this, 0))
        page.findViewById<View>(R.id.takePhotoTextView).setOnClickListener(FileBrowserClickListener(this, 8))
    }

    override fun onMetadataSyncStateChanged(isActive: Boolean) {
        if (isActive) {
            rootShareListFragment?.metadataStatusBarConstraintLayout?.visibility = View.VISIBLE
        } else {
            getMainHandler().post(HideViewRunnable(this, 3))
        }
    }

    /** The sort in use, over the list: its word and an arrow up (ascending) or down. */
    private fun showSort() {
        val bar = rootShareListFragment ?: return
        bar.sortCriteriaTextView.setText(SORT_NAMES[sortOrder])
        bar.sortOrderImageView.setImageResource(if (ascending) R.drawable.ic_up_arrow else R.drawable.ic_down_arrow)
    }

    /** A folder's list was loaded: over the folder shown, the sort bar shows only when it has items. */
    fun onFolderLoaded(page: FolderListFragment) {
        if (currentPage() === page) getMainHandler().post(DispatchRunnable(page, this))
    }

    override fun onSortTapped() {
        showPopup(SortOptionsFragment(sortOrder, ascending))
    }

    override fun onSortOptionSelected(option: Int, ascending: Boolean) {
        sortOrder = option
        this.ascending = ascending
        supportFragmentManager.popBackStack()
        showSort()
        refresh(false)
    }

    override fun onDismiss() {
        supportFragmentManager.popBackStack()
    }

    /** The logout popup of the settings menu was confirmed: sign out and wipe. */
    override fun onLogoutConfirmed() {
        (application as CloudDriveApplication).logout(this, AuthStateManager.getInstance(this).getCurrent().idToken, false)
    }

    /** The share popup's always-available row: the share and everything in it flip together. */
    override fun onAlwaysAvailableChanged(shareId: String, alwaysAvailable: Boolean) {
        val context = applicationContext
        TaskExecutor.execute {
            context.contentResolver.update(UriUtils.appendPath(ProviderContract.SharesUris.uri, shareId),
                ContentValues(1).apply { put("sync", !alwaysAvailable) }, null, null)
            PreviewActivity.SyncFolderTask(context, shareId, !alwaysAvailable).run()
        }
        supportFragmentManager.popBackStack()
    }

    /** The share popup's details row opens the share options screen. */
    override fun onShowDetails(shareId: String) {
        supportFragmentManager.popBackStack()
        startActivity(Intent(this, ShareOptionsActivity::class.java).putExtra("shareId", shareId))
    }

    /** Runs onDone when the pin screen comes back with the pin state that the flow asked for. */
    private var pinCallback: (() -> Unit)? = null

    private fun startPinFlow(flow: PincodeActivity.Flow, onDone: () -> Unit) {
        val settings = AppSettings.instance
        val oldPin = settings.pincode
        pinCallback = {
            val done = when (flow) {
                PincodeActivity.Flow.DEACTIVATE -> !settings.isPinEnabled
                PincodeActivity.Flow.CHANGE -> settings.isPinEnabled && settings.pincode != oldPin
                else -> settings.isPinEnabled
            }
            if (done) onDone()
        }
        startActivityForResult(PincodeActivity.createIntent(this, flow), PIN_REQUEST)
    }

    fun showCreatePinScreen(onDone: () -> Unit) = startPinFlow(PincodeActivity.Flow.ACTIVATE, onDone)

    fun showChangePinScreen(onDone: () -> Unit) = startPinFlow(PincodeActivity.Flow.CHANGE, onDone)

    fun disablePin(onDone: () -> Unit) = startPinFlow(PincodeActivity.Flow.DEACTIVATE, onDone)

    fun setPinDisabled(disabled: Boolean) {
        AppSettings.instance.userSettings.edit().putBoolean("PIN_IS_ACTIVE", !disabled).apply()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (requestCode == PIN_REQUEST) {
            pinCallback?.invoke()
            pinCallback = null
        }
    }

    // Downloads and offline copies.

    /** A file without a local copy is downloaded first; DownloadFileActivity then opens its preview. */
    private fun startDownload(file: FileEntry) {
        startActivity(Intent(this, DownloadFileActivity::class.java)
            .putExtra("download_name", file.uploadName).putExtra("internal_name", file.internalName)
            .putExtra("parent_id", file.parentId).putExtra("share_id", file.shareId)
            .putExtra("file_name", file.publicName).putExtra("content_length", file.fileSize))
    }

    /** A period was picked in the keep-downloaded-files list: it is stored for the removal of old copies. */
    override fun onOptionSelected(position: Int) {
        AppSettings.instance.userSettings.edit().putInt("KEEP_DOWNLOADED_FILES", position).apply()
        supportFragmentManager.popBackStack()
    }

    /** The delete-cache popup was confirmed: the downloaded copies go, except always-available ones, as old copies go. */
    override fun onConfirm() {
        supportFragmentManager.popBackStack()
        val context = applicationContext
        TaskExecutor.execute(Runnable {
            context.contentResolver.query(ProviderContract.FilesUris.filesUriAlt, arrayOf("share_id", "parent_id", "internal_name"),
                "downloaded > 0 AND COALESCE(sync, 0) = 0", null, null)?.use {
                while (it.moveToNext()) {
                    MediaFileManager.instance.deleteRecursively(MediaFileManager.instance.buildFile(it.getString(0), it.getString(1), it.getString(2)))
                    ManagedShareQueries.setDownloaded(context, it.getString(2), false)
                }
            }
            MediaFileManager.instance.clearGalleryDir()
            MediaFileManager.instance.clearPublicDir()
        })
    }

    /** The profile editor among the settings pages, which takes the chosen picture. */
    private fun profileEditor() = supportFragmentManager.findFragmentById(R.id.settingsFragmentContainer) as? EditProfileFragment

    /** Shows the picture read from uri in the profile editor; path marks it for the save. */
    private fun showPicture(uri: Uri, path: String) {
        val editor = profileEditor() ?: return
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        editor.selectedImagePath = path
        editor.setProfilePicture(bitmap)
    }

    /** The camera writes the photo into the provider's temp file (temp.jpg in the cache dir). */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken == true) showPicture(ProviderContract.TempUris.uri, File(MediaFileManager.cacheDir, "temp.jpg").path)
    }

    private val pickPicture = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) showPicture(uri, uri.toString())
    }

    override fun onTakePicture() {
        takePicture.launch(ProviderContract.TempUris.uri)
    }

    override fun onUploadPicture() {
        pickPicture.launch("image/*")
    }

    override fun onRemovePicture() {
        val editor = profileEditor() ?: return
        editor.selectedImagePath = null
        editor.setProfilePicture(null)
    }

    // File options sheet of the item whose menu was tapped; each row does what it does in the previews.
    override fun onOpenWith() {
        downloadCurrentFile()
    }

    override fun onCreatePublicLink() {
        sendShareRequest()
    }

    override fun onShowDetails(args: Bundle) {
        startActivity(Intent(this, FileDetailsActivity::class.java).putExtra("EXTRA_FILE_DETAILS", args))
    }

    override fun onSaveToFiles() {
        val entry = virtualFile ?: return
        if (entry.downloaded) return startExportFile(entry)
        // Not on the device yet: the export follows its download (pendingDownloadFile).
        pendingDownloadFile = entry
        ServiceGlobals.mainBus.post(DownloadRequestEvent(entry.uploadName!!, entry.internalName!!, entry.parentId!!, entry.shareId!!, entry.fileSize))
    }

    override fun onRename() {
        startRenameFile()
    }

    override fun onDeleteFile() {
        showDeleteConfirmation()
    }

    override fun onAlwaysAvailable() {
        val entry = virtualFile ?: return
        TaskExecutor.execute(PreviewActivity.SyncFolderTask(this, entry.internalName!!, !entry.sync))
    }

    override fun onLockFile() {
        val entry = virtualFile ?: return
        if (entry.isLocked) requestFileUnlock() else requestFileLock()
    }

    /** The public link and the lock asked from the sheet come back here as in the previews. */
    @Subscribe
    fun onCreatePublicLinkResponse(response: LinkResult) {
        if (TextUtils.isEmpty(response.url)) {
            Toast.makeText(this, R.string.link_creation_failed, Toast.LENGTH_LONG).show()
            return
        }
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Public Link", response.url))
        showBanner(PublicLinkBannerFragment())
    }

    @Subscribe
    fun onLockVirtualFileResponse(change: ResultOutcome) {
        val type = change.result?.data?.fileJournalEvent?.clientEventJournalType
        when {
            change.throwable != null -> Toast.makeText(this, R.string.communication_failed, Toast.LENGTH_LONG).show()
            type == 13 -> showBanner(LockedFileBannerFragment())
            type == 14 -> showBanner(UnlockedFileBannerFragment())
        }
    }

    private fun showBanner(banner: BaseFragment) {
        refreshRunnable.run()
        supportFragmentManager.beginTransaction().replace(R.id.bannerFragmentContainer, banner).commit()
        listener = banner
        getMainHandler().postDelayed(refreshRunnable, 5000L)
    }

    /** Files picked on the device after the storage prompt (83) go up into the folder shown. */
    private val deviceFilesPicker = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val folder = currentPage() as? FolderHost
        if (folder != null && uris.isNotEmpty()) {
            TaskExecutor.execute(PickFolderActivity.MultipleFileUploadTask(applicationContext, folder.getShareId(), folder.getParentId(), ArrayList(uris)))
        }
    }

    /** The prompts of FileBrowserClickListener: 75 camera, 83 upload from the device, 76 backup import. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return
        val folder = currentPage() as? FolderHost
        when (requestCode) {
            75 -> if (folder != null) startActivity(Intent(this, CameraActivity::class.java)
                    .putExtra("EXTRAS__SHARE_ID", folder.getShareId()).putExtra("EXTRAS__PARENT_ID", folder.getParentId()))
            83 -> if (folder != null) deviceFilesPicker.launch("*/*")
            76 -> ServiceGlobals.mainBus.post(ImportImagesRequest())
        }
    }

    /** The backup import may not read the media yet: asked for with request 76. */
    @Subscribe
    fun onImportPermissionDenied(event: PermissionDeniedEvent) {
        queueSnackbar(Snackbar.make(findViewById(android.R.id.content), R.string.we_need_your_permission_to_import_files, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.OK, FileBrowserClickListener(this, 7)))
    }

    /**
     * One snackbar at a time: each waits in snackbarQueue, and the next shows when one is dismissed
     * (FileBrowserClickListener 6). Those the queue's weak references lost are dropped first.
     */
    private fun queueSnackbar(snackbar: Snackbar) {
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(bar: Snackbar?, event: Int) = FileBrowserClickListener(this@FileBrowserActivity, 6).onClick(null)
        })
        snackbarQueue.removeAll { it.get() == null }
        snackbarQueue.add(WeakReference(snackbar))
        if (snackbarQueue.size == 1) snackbar.show()
    }

    /** The browser's sort as the SQL order in which the slide preview lists the folder's images. */
    private fun previewOrderBy(): String =
        (if (sortOrder == 0) "public_name COLLATE NOCASE" else if (sortOrder == 1) "last_write_time" else "file_type") + (if (ascending) " ASC" else " DESC")

    override fun onCreate(savedInstanceState: Bundle?) {
        // As on the other screens, the status bar is set up before BaseActivity adjusts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = getColor(R.color.white)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        super.onCreate(savedInstanceState)
        if (!AuthStateManager.getInstance(this).getCurrent().isAuthorized) {
            signIn()
            return
        }
        setContentView(R.layout.activity_file_browser)
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is RootShareListFragment) rootShareListFragment = fragment
        }
        val pager = findViewById<ViewPager2>(R.id.tabViewPager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2

            override fun createFragment(position: Int): Fragment = if (position == 0) RootShareListFragment() else MainFragment()
        }
        tabViewPager = pager
        findViewById<View>(R.id.shareSelectionTextView).setOnClickListener(FileBrowserClickListener(this, 1))
        findViewById<View>(R.id.deleteSelectionTextView).setOnClickListener(FileBrowserClickListener(this, 2))
        // The folder's actions (set up in onViewsBound) show while a folder is open.
        supportFragmentManager.addOnBackStackChangedListener {
            rootShareListFragment?.view?.findViewById<View>(R.id.folderActionsLayout)?.visibility =
                if (currentPage() is FolderHost) View.VISIBLE else View.GONE
            // Back on a folder already listed, the sort bar follows its items again.
            (currentPage() as? FolderListFragment)?.let { if (it.getFolderAdapter().cursor != null) onFolderLoaded(it) }
        }
        // Signed in: the shares and files are brought up to date, which also connects the push.
        TaskExecutor.execute(FolderListFragment.SyncAllTask())
        // Old downloaded copies go each time the browser opens.
        ServiceGlobals.mainBus.post(CleanupEvent())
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
        val intent = Intent(this, LoadingActivity::class.java).setAction("com.fenrilix.androidclient.HANDLE_AUTHORIZATION_RESPONSE")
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

    override fun onResume() {
        super.onResume()
        ServiceGlobals.mainBus.register(this)
    }

    override fun onPause() {
        ServiceGlobals.mainBus.unregister(this)
        super.onPause()
    }

    companion object {
        private const val PIN_REQUEST = 128
        private const val TAG_SELECTION = "TAG_SELECTION_HEADER"
        /** The words of the sorts: 0 name, 1 date, 2 type. */
        private val SORT_NAMES = intArrayOf(R.string.sort_name, R.string.sort_date, R.string.sort_type)

        /** While set, single-share syncs pushed by the server are ignored. */
        @JvmField
        @Volatile
        var shareSyncBlocked = false
    }
}
