package com.fenrilix.clouddrive.ui.folders

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.auth.AuthStateManager
import app.auth.AuthUrls
import app.base.ui.FileBrowserClickListener
import app.base.ui.FileSelection
import app.base.ui.FolderListFragment
import app.base.ui.FolderStack
import app.base.ui.HideViewRunnable
import app.base.ui.LogoutPopupFragment
import app.backup.MainFragment
import app.base.ui.VirtualFileBaseActivity
import app.events.FileClickEvent
import app.events.FileMenuEvent
import app.events.FileSyncEvent
import app.events.OpenFileEvent
import app.events.SelectedItemsEvent
import app.filedb.FileStore2
import app.fileoptions.ShareOptionsPopupFragment
import app.fileoptions.SortOptionsFragment
import app.model.sync.FileEntry
import app.preview.PreviewIntents
import app.settings.AppSettings
import com.fenrilix.clouddrive.ui.PincodeActivity
import app.ui.RootShareListFragment
import com.fenrilix.clouddrive.CloudDriveApplication
import com.fenrilix.clouddrive.service.ServiceGlobals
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
    LogoutPopupFragment.LogoutConfirmationListener {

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

    fun refreshItems() {
        refresh(false)
    }

    /** Reloads the page shown; force also asks the server for the folder's changes. */
    fun refresh(force: Boolean) {
        when (val page = currentPage()) {
            is FolderHost -> page.onSortChanged(sortOrder, ascending)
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

    @Subscribe
    fun onUpdatedNumberOfSelectedItemsEvent(event: SelectedItemsEvent) {
        rootShareListFragment?.selectAllTextView?.visibility = if (event.count > 0) View.VISIBLE else View.GONE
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
        val intent = PreviewIntents.createPreviewIntent(this, file, previewOrderBy(), true)
        if (intent != null) startActivity(intent) else handleFiles(listOf(file))
    }

    private fun openFolder(folder: FileEntry) {
        FolderStack.folderStack.push(FolderStack.FolderEntry(folder))
        val fragment = FolderListFragment(viewMode)
        fragment.arguments = bundleOf("parent_id" to folder.internalName, "EXTRA_SHARE_ID" to folder.shareId, "name" to folder.publicName)
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(null).commit()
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

    override fun onSearchFocusChanged(searchFocus: Boolean) {
    }

    override fun onSelectionModeClicked() {
        val page = currentPage() as? FolderListFragment ?: return
        val selection = selection() ?: return
        selection.setSelectionMode(!selection.selectionMode)
        page.recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onSearchCancelled() {
    }

    override fun onSelectAllClicked() {
        val page = currentPage() as? FolderListFragment ?: return
        val cursor = page.getFolderAdapter().cursor ?: return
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
    }

    override fun onQueryTextChange(searchTerm: String) {
    }

    override fun onViewsBound() {
    }

    override fun onMetadataSyncStateChanged(isActive: Boolean) {
        if (isActive) {
            rootShareListFragment?.metadataStatusBarConstraintLayout?.visibility = View.VISIBLE
        } else {
            getMainHandler().post(HideViewRunnable(this, 3))
        }
    }

    override fun onSortTapped() {
        showPopup(SortOptionsFragment(sortOrder, ascending))
    }

    override fun onSortOptionSelected(option: Int, ascending: Boolean) {
        sortOrder = option
        this.ascending = ascending
        supportFragmentManager.popBackStack()
        refresh(false)
    }

    override fun onDismiss() {
        supportFragmentManager.popBackStack()
    }

    /** The logout popup of the settings menu was confirmed: sign out and wipe (J10, J11). */
    override fun onLogoutConfirmed() {
        (application as CloudDriveApplication).logout(this, AuthStateManager.getInstance(this).getCurrent().idToken, false)
    }

    override fun onAlwaysAvailableChanged(shareId: String, alwaysAvailable: Boolean) {
    }

    override fun onShowDetails(shareId: String) {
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

        /** While set, single-share syncs pushed by the server are ignored. */
        @JvmField
        @Volatile
        var shareSyncBlocked = false
    }
}
