/*
 * Shows one folder's contents in a RecyclerView that switches between a list and a thumbnail grid,
 * and both adapters receive the same cursor. onResume works out the parent id and shared-root id
 * to query and restarts loader 476. onCreateLoader then builds the query from those ids and the
 * sort extras, and onLoadFinished gives the cursor to both adapters and scrolls to the first row
 * at or after a saved timestamp. Refreshes post requests to the sync bus through TaskExecutor. The
 * spinner stops on MetadataSyncFinishedEvent, which arrives only while the fragment is registered
 * on the main bus, between onResume and onPause.
 */
package app.base.ui

import android.content.Context
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.events.dispatch.MediaFileManager
import app.events.dispatch.TaskExecutor
import events.MetadataSyncFinishedEvent
import sync.MetadataSyncRequest
import events.ImageGalleryRequest
import events.StopImageGalleryRequest
import events.ShareSyncEvent
import app.files.util.ManagedShareQueries
import com.fenrilix.clouddrive.service.MetadataSyncEngine
import app.filedb.FileStore2
import app.model.sync.ShareInfo
import app.preview.listener.ThumbnailAdapter
import app.ui.ViewCache
import com.fenrilix.clouddrive.provider.CloudDriveDbHelper
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.clouddrive.ui.folders.EmptyRecyclerView
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity
import com.fenrilix.procloud.R
import com.squareup.otto.Subscribe
import java.util.Date

/**
 * viewMode starts from the constructor and is updated by each view switch; it decides which
 * adapter's selection is saved and which layout manager onLoadFinished scrolls.
 */
class FolderListFragment internal constructor(private var viewMode: FileBrowserActivity.ViewMode) :
        FileBrowserActivity.BrowserFragment(), LoaderManager.LoaderCallbacks<Cursor>, FileBrowserActivity.FolderHost {

    /**
     * Set to the current time by resetTimestamp or restored from saved state; onLoadFinished uses
     * it once to pick a scroll target and clears it after a match, and null means no scroll.
     */
    private var savedTimestamp: Date? = null

    /**
     * Both adapters are built in onCreate and hold the same cursor, but only one is attached to
     * recyclerView at a time.
     */
    private lateinit var folderAdapter: FileListAdapter
    private lateinit var thumbnailsAdapter: ThumbnailAdapter

    lateinit var recyclerView: EmptyRecyclerView
    lateinit var swipeContainer: SwipeRefreshLayout

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Restored in onCreate before either adapter is built, so both adapters start from the same
     * restored selection.
     */
    private var multipleSelector: FileSelection? = null

    private lateinit var emptyFolderConstraintLayout: ConstraintLayout
    lateinit var emptySearchConstraintLayout: ConstraintLayout
    /**
     * These three are set in onResume before restartLoader and read in onCreateLoader;
     * sharedRootId keeps its previous value when no managed share matches.
     */
    private var isShareRoot: Boolean = false
    private var currentParentId: String? = ""
    private var sharedRootId: String? = ""

    //query
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Only loader 476 gets a real query; any other id gets a CursorLoader with no uri set.
        if (id == 476) {
            val parentId = args!!.getString("parent_id")
            // At a share root, onResume has already replaced currentParentId with the
            // EXTRA_SHARE_ID extra, so the share id is queried instead of the parent_id argument.
            val parentTarget = if (isShareRoot) currentParentId else parentId
            val orderBy = args.getInt("EXTRA_ORDER_BY")
            val ascending = args.getBoolean("EXTRA_ASCENDING")
            lateinit var sortQuery: String
            // Every clause first puts rows whose attributes have bit 16 set ahead of the rest,
            // then sorts by case-insensitive name (0), write time (1) or file type (any other
            // value); for example orderBy 1 with ascending false gives "... last_write_time DESC".
            when (orderBy) {
                0 -> sortQuery =
                        if (ascending) "(attributes & 16 == 16) DESC,public_name COLLATE NOCASE ASC" else "(attributes & 16 == 16) DESC,public_name COLLATE NOCASE DESC"
                1 -> sortQuery =
                        if (ascending) "(attributes & 16 == 16) DESC,last_write_time ASC" else "(attributes & 16 == 16) DESC,last_write_time DESC"
                else -> sortQuery =
                        if (ascending) "(attributes & 16 == 16) DESC,file_type ASC" else "(attributes & 16 == 16) DESC,file_type DESC"
            }
            // The selection matches rows whose parent_id equals either bind argument, so the
            // folder's children and those of sharedRootId appear in one list.
            return CursorLoader(
                    requireActivity(), ProviderContract.FilesUris.filesUriAlt, FileStore2.columns, "parent_id IN ( ?, ?) ",
                    arrayOf(parentTarget, sharedRootId),
                    sortQuery
            )
        } else {
            return CursorLoader(requireActivity())
        }
    }

    /**
     * Runs on a pull, on a switch to list view and in onPause; SyncFolderTask reads the spinner
     * state when it is constructed here, which is how it knows whether a pull started it.
     */
    fun loadFolder() {
        MediaFileManager.instance.clearGalleryDir()
        TaskExecutor.execute(SyncFolderTask(getShareId(), getParentId()))
    }

    fun getFolderAdapter(): FileListAdapter {
        return folderAdapter
    }

    fun getThumbnailsAdapter(): ThumbnailAdapter {
        return thumbnailsAdapter
    }

    /**
     * Returns (thumbnail size in px, column count): three columns in landscape or when the phone
     * type is NONE, otherwise two; e.g. a 1080 px wide screen at density 2.625 in portrait gives
     * margin 84 and size (1080 - 84) / 2 = 498.
     */
    private fun calculateGridSpans(configuration: Configuration): Pair<Int, Int> {

        val tm = requireActivity().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val isTablet = tm.phoneType == TelephonyManager.PHONE_TYPE_NONE

        // decide columns count
        val columns = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || isTablet)
            3
        else
            2

        // decide thumbnail size
        val windowManager: WindowManager =
                requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display: Display = windowManager.defaultDisplay
        val p = Point()
        display.getSize(p)
        val width: Int = p.x
        // 16 + 16 dp matches the left and right padding that switchToThumbnailView gives the grid,
        // so the columns together fill the width inside that padding.
        val overalHorizontalMargin = dpToPx(16 + 16, requireActivity())
        var thumbnailSize = (width - overalHorizontalMargin) / columns
        return Pair(thumbnailSize, columns)
    }

    /**
     * Checks whichever adapter is attached; with no adapter attached it returns false.
     */
    fun isListEmpty(): Boolean {
        var noResultFolder = false
        if (recyclerView.adapter is FileListAdapter) {
            noResultFolder = getFolderAdapter().itemCount == 0
        } else if (recyclerView.adapter is ThumbnailAdapter) {
            noResultFolder = getThumbnailsAdapter().itemCount == 0
        } else if (recyclerView.adapter != null) {
            noResultFolder = recyclerView.adapter!!.itemCount == 0
        }
        return noResultFolder
    }

    fun switchToListView() {
        // The guard keeps a repeated call from resetting the layout and starting another reload.
        if (recyclerView.adapter !is FileListAdapter) {
            viewMode = FileBrowserActivity.ViewMode.LIST_VIEW
            // Rows can scroll into this bottom padding because onCreateView turns off
            // clip-to-padding.
            recyclerView.setPadding(0, 0, 0, dpToPx(100, requireActivity()))
            recyclerView.setHasFixedSize(false)
            recyclerView.layoutManager = linearLayoutManager
            recyclerView.adapter = getFolderAdapter()
            recyclerView.setEmptyView(emptyFolderConstraintLayout)
            ViewCache.instance.clear()
            loadFolder()
        }
    }

    fun switchToThumbnailView() {
        // Unlike the list switch, this does not call loadFolder; it posts a gallery request
        // through FolderQueryTask instead.
        if (recyclerView.adapter !is ThumbnailAdapter) {

            viewMode = FileBrowserActivity.ViewMode.THUMBNAIL_VIEW
            recyclerView.setPadding(
                    dpToPx(16, requireActivity()), 0,
                    dpToPx(16, requireActivity()), dpToPx(100, requireActivity())
            )
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = gridLayoutManager
            recyclerView.adapter = getThumbnailsAdapter()
            recyclerView.setEmptyView(emptyFolderConstraintLayout)
            TaskExecutor.execute(FolderQueryTask(getShareId(), getParentId()))
        }
    }

    /**
     * The result is truncated, e.g. 100 dp at density 2.625 gives 262 px.
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Both adapters hold the same cursor, so both must release it when the loader resets.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == 476) {
            getFolderAdapter().swapCursor(null)
            getThumbnailsAdapter().swapCursor(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            multipleSelector = savedInstanceState.getSerializable("EXTRA_FILE_MULTIPLE_SELECTOR") as FileSelection?
        }

        // folder list default
        linearLayoutManager = LinearLayoutManager(
                requireActivity(), RecyclerView.VERTICAL, false
        )
        // FileListAdapter receives the negated connection state, while ThumbnailAdapter below
        // receives the connection state as is.
        var cm: ConnectivityManager =
                activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        val isConnected: Boolean = activeNetwork?.isConnected ?: false
        folderAdapter = FileListAdapter(
                requireActivity(),
                multipleSelector, !isConnected
        )

        // thumbnails grid
        val configuration = requireActivity().resources.configuration
        // Sized from the configuration at creation time; onConfigurationChanged recomputes the
        // size and columns when orientation changes.
        val sizes = calculateGridSpans(configuration)

        gridLayoutManager = GridLayoutManager(requireActivity(), sizes.second)
        cm = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        activeNetwork = cm.activeNetworkInfo
        thumbnailsAdapter = ThumbnailAdapter(
                requireActivity(),
                sizes.first,
                sizes.second,
                multipleSelector, activeNetwork?.isConnected ?: false
        )
    }

    //create fragment view
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val root: View = inflater.inflate(R.layout.folder_view, container, false)

        // restore saved state
        if (savedInstanceState != null) {
            // The default is -1 and only positive values are restored, so a missing or zero value
            // leaves savedTimestamp null.
            val timestampBits = savedInstanceState.getLong(
                    "EXTRA_TIME_STAMP",
                    -1
            )
            if (timestampBits > 0) {
                savedTimestamp = Date(timestampBits)
            }
        }

        //view pointers
        val mainHolder = root.findViewById<FrameLayout>(R.id.mainHolder)
        emptyFolderConstraintLayout = root.findViewById(R.id.emptyFolderConstraintLayout)
        emptySearchConstraintLayout = root.findViewById(R.id.emptySearchConstraintLayout)

        recyclerView = root.findViewById(R.id.folder_list)
        recyclerView.setEmptyView(emptyFolderConstraintLayout)
        recyclerView.setClipToPadding(false)

        // Attaching the adapter for the starting mode also starts that mode's load: loadFolder for
        // the list, or the gallery request for the grid.
        when (viewMode) {
            FileBrowserActivity.ViewMode.LIST_VIEW -> switchToListView()
            FileBrowserActivity.ViewMode.THUMBNAIL_VIEW -> switchToThumbnailView()
        }

        //swipe to refresh
        swipeContainer = root.findViewById(R.id.swipeContainer)
        // A pull sets isRefreshing before this listener runs, so the SyncFolderTask that
        // loadFolder creates sees the pull and also asks for a share sync.
        swipeContainer.setOnRefreshListener { loadFolder() }

        return root

    }

    // scroll to the first entry written at or after the saved timestamp
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // The cursor is scanned before it is swapped in; e.g. with savedTimestamp at 1000 ms and
        // column 7 values 900 and 1200, the first row is skipped and the index becomes 1.
        if (loader.id == 476) {
            var newSelectionIndex = -1

            if (cursor != null && savedTimestamp != null) {
                val timestampBits = savedTimestamp!!.time
                while (cursor.moveToNext()) {
                    val lastChanged = cursor.getLong(7)
                    if (lastChanged >= timestampBits) {
                        newSelectionIndex = cursor.position
                        break
                    }
                }
            }

            getFolderAdapter().swapCursor(cursor)
            getThumbnailsAdapter().swapCursor(cursor)
            (activity as FileBrowserActivity).onFolderLoaded(this)

            // The scroll uses a 20 px offset; the timestamp is cleared only when a row matched, so
            // later loads try again otherwise.
            if (newSelectionIndex >= 0) {
                when (viewMode) {
                    FileBrowserActivity.ViewMode.LIST_VIEW -> {
                        val layoutManager = recyclerView!!.layoutManager
                        if (layoutManager is LinearLayoutManager) {
                            layoutManager.scrollToPositionWithOffset(newSelectionIndex, 20)
                        }
                    }
                    FileBrowserActivity.ViewMode.THUMBNAIL_VIEW -> {
                        val layoutManager = recyclerView!!.layoutManager
                        if (layoutManager is GridLayoutManager) {
                            layoutManager.scrollToPositionWithOffset(newSelectionIndex, 20)
                        }
                    }
                }
                savedTimestamp = null
            }
        }
    }

    /**
     * The fragment unregisters before the reload, so a MetadataSyncFinishedEvent posted while
     * paused does not reach it.
     */
    override fun onPause() {
        ServiceGlobals.mainBus.unregister(this)
        ViewCache.instance.clear()
        loadFolder()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // A spinner left over from before the pause is stopped here, because its finish event may
        // have arrived while the fragment was unregistered.
        if (swipeContainer.isRefreshing)
            swipeContainer.setRefreshing(false)

        ServiceGlobals.mainBus.register(this)

        // Works on a copy, so the sort extras added below do not change the fragment's own
        // arguments.
        val args = Bundle(arguments)

        isShareRoot = FileStore2.instance.isShareRoot(requireActivity(), args.getString("parent_id")!!)
        currentParentId = args.getString("parent_id")
        val context = activity!!
        //get and populate shares
        val managedShares: MutableList<ShareInfo> = ArrayList()
        val dbHelper: SQLiteOpenHelper = CloudDriveDbHelper.companion.getInstance(context)!!
        val db = dbHelper.readableDatabase
        // Share fields are read by fixed column index, so these indices must follow the column
        // order of managed_shares.
        val sharesCursor =
                db.rawQuery("SELECT * FROM managed_shares", null)
        while (sharesCursor.moveToNext()) {
            val share = ShareInfo()
            share.shareId = sharesCursor.getString(2)
            share.parentShareId =
                    sharesCursor.getString(23)
            share.shareName = sharesCursor.getString(4)
            share.subShareInternalName =
                    sharesCursor.getString(24)
            share.shareType = sharesCursor.getInt(22)
            share.status = sharesCursor.getInt(20)

            managedShares.add(share)
        }
        sharesCursor.close()

        if (isShareRoot) {
            currentParentId = args.getString("EXTRA_SHARE_ID")
        } else {
            val fileEntry = FileStore2.instance.findByInternalName(requireActivity(), args.getString("parent_id")!!)
            if (fileEntry != null) {
                FileStore2.instance.listChildren(requireActivity(), fileEntry.internalName!!)
                // A share whose id or subShareInternalName equals parent_id becomes the shared
                // root, and later matches overwrite earlier ones. When the EXTRA_SHARE_ID share is
                // found and the folder entry belongs to another share, that id wins and the loop
                // stops.
                for (item in managedShares) {
                    if (args.getString("parent_id") == item.subShareInternalName
                            || args.getString("parent_id") == item.shareId
                    ) {
                        sharedRootId = item.shareId
                    }
                    if (args.getString("EXTRA_SHARE_ID") == item.shareId) {
                        if ((fileEntry.shareId != item.shareId)) {
                            sharedRootId =
                                    args.getString("EXTRA_SHARE_ID")
                            break
                        }
                    }
                }

            }
        }

        // The sort is read from the activity on each resume, so a sort changed elsewhere is picked
        // up when the fragment comes back.
        args.putInt("EXTRA_ORDER_BY", (activity as FileBrowserActivity).getSortOrder())
        args.putBoolean("EXTRA_ASCENDING", (activity as FileBrowserActivity).getAscending())

        // restartLoader, not initLoader, so every resume queries again with the ids and sort just
        // computed.
        LoaderManager.getInstance(this).restartLoader(476, args, this)


    }

    /**
     * The selection is saved from the adapter of the current mode only, and onCreate later gives
     * it to both adapters.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (savedTimestamp != null)
            outState.putLong("EXTRA_TIME_STAMP", savedTimestamp!!.time)

        when (viewMode) {
            FileBrowserActivity.ViewMode.LIST_VIEW -> outState.putSerializable(
                    "EXTRA_FILE_MULTIPLE_SELECTOR", getFolderAdapter().selection
            )
            FileBrowserActivity.ViewMode.THUMBNAIL_VIEW -> outState.putSerializable(
                    "EXTRA_FILE_MULTIPLE_SELECTOR", getThumbnailsAdapter().selection
            )
        }

    }

    /**
     * The !! throws if the fragment was created without a parent_id argument; getShareId does the
     * same for EXTRA_SHARE_ID.
     */
    override fun getParentId(): String {
        return requireArguments().getString("parent_id")!!
    }

    override fun getShareId(): String {
        return requireArguments().getString("EXTRA_SHARE_ID")!!
    }

    /**
     * Both adapters are cleared, because either can be attached again later.
     */
    override fun clearSelections() {
        val listAdapter = getFolderAdapter()
        listAdapter.selection?.setSelectionMode(false)
        listAdapter.notifyDataSetChanged()

        val gridAdapter = getThumbnailsAdapter()
        gridAdapter.selection?.setSelectionMode(false)
        gridAdapter.notifyDataSetChanged()

    }

    /**
     * Only the sort extras change; the parent and shared-root ids stay as the last onResume set
     * them.
     */
    override fun onSortChanged(orderBy: Int, ascending: Boolean) {
        val args = Bundle(this.arguments)
        args.putInt("EXTRA_ORDER_BY", orderBy)
        args.putBoolean("EXTRA_ASCENDING", ascending)
        LoaderManager.getInstance(this).restartLoader(476, args, this)
    }

    override fun getTitle(): String {
        return requireArguments().getString("name")!!
    }

    /**
     * Setting the timestamp to now makes the next finished load scroll to the first row whose
     * column 7 value is at or after this moment.
     */
    override fun resetTimestamp() {
        savedTimestamp = Date()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // draw this view above its siblings
        ViewCompat.setTranslationZ(requireView(), 100.0f)
    }

    /**
     * The new size and column count go to the thumbnail adapter in either mode, but the new grid
     * manager is attached only in thumbnail mode; in list mode it waits for switchToThumbnailView.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // decide thumbnail sizes
        val sizes = calculateGridSpans(newConfig)

        gridLayoutManager = GridLayoutManager(requireActivity(), sizes.second)
        val thumbnailsAdapter = getThumbnailsAdapter()
        thumbnailsAdapter.thumbnailSize = sizes.first
        thumbnailsAdapter.columnCount = sizes.second
        thumbnailsAdapter.notifyDataSetChanged()


        if (viewMode === FileBrowserActivity.ViewMode.THUMBNAIL_VIEW) {
            // Both are set to null before being set again, so the grid lays itself out afresh with
            // the new manager and the adapter's new size.
            recyclerView.layoutManager = null
            recyclerView.adapter = null
            recyclerView.layoutManager = gridLayoutManager
            recyclerView.adapter = getThumbnailsAdapter()
        }
    }

    /**
     * This is called only while the fragment is registered on the main bus.
     */
    @Subscribe
    fun onMetadataSyncFinished(message: MetadataSyncFinishedEvent) {
        if (swipeContainer.isRefreshing)
            swipeContainer.setRefreshing(false)
    }

    companion object {
        const val ROOT_POSITION = 0
    }

    /**
     * This runs on TaskExecutor and only posts the requests to the sync bus. Asked by a pull (its
     * spinner turns), it also has the folder's share caught up, unless a full sync runs, which
     * brings it up to date as well; the end of either stops the spinner (MetadataSyncFinishedEvent).
     */
    inner class SyncFolderTask(private val shareId: String, private val parentId: String) : Runnable {
        /**
         * The context and the pull state are taken when the task is constructed, and run reads
         * only these captured values.
         */
        private val context = requireContext().applicationContext
        /**
         * The isInitialized check keeps construction from throwing if loadFolder runs before
         * onCreateView has set swipeContainer.
         */
        private val pulled = ::swipeContainer.isInitialized && swipeContainer.isRefreshing

        override fun run() {
            ServiceGlobals.syncBus.post(StopImageGalleryRequest(shareId, parentId))
            // A share sync is posted only for a pull, and only when MetadataSyncEngine.isRunning
            // reports no sync in progress.
            if (pulled && !MetadataSyncEngine.isRunning.get()) {
                ServiceGlobals.syncBus.post(ShareSyncEvent(shareId, ManagedShareQueries.getDomainAndToken(context, shareId).first, false))
            }
        }
    }

    /**
     * Posts one MetadataSyncRequest with true and nothing else.
     */
    class SyncAllTask : Runnable {
        override fun run() {
            ServiceGlobals.syncBus.post(MetadataSyncRequest(true))
        }
    }

    inner class FolderQueryTask(private val shareId: String, private val parentId: String) :
            Runnable {
        /**
         * Sort settings are read from the activity when the task runs, not when it is created.
         */
        override fun run() {

            val orderBy = (activity as FileBrowserActivity).getSortOrder()
            val ascending = (activity as FileBrowserActivity).getAscending()
            var sortQuery = ""
            // Every clause ends in LIMIT 1; for example orderBy 0 with ascending true gives
            // "public_name ASC LIMIT 1". Order 1 sorts on creation_time, while the loader sorts on
            // last_write_time.
            when (orderBy) {
                0 -> sortQuery =
                        if (ascending) "public_name ASC LIMIT 1" else "public_name DESC LIMIT 1"
                1 -> sortQuery =
                        if (ascending) "creation_time ASC LIMIT 1" else "creation_time DESC LIMIT 1"
                else -> sortQuery =
                        if (ascending) "file_type ASC LIMIT 1" else "file_type DESC LIMIT 1"
            }
            ServiceGlobals.syncBus.post(ImageGalleryRequest(shareId, parentId, sortQuery))
        }
    }
}
