/*
 * Shows the list of shares from the content provider in a recycler view, sorted by share name
 * without regard to case. onCreateView builds the views and the adapter, and it must run before
 * onResume, which reads the lateinit fields. onResume registers on the main bus and starts the
 * share loader. onLoadFinished and onLoaderReset swap the cursor into the adapter, and
 * onReloadRequested or a pull-to-refresh through FolderRefreshListener restarts or refreshes the
 * list. Bus subscribers update row progress by name, rebind rows when download or upload
 * processing finishes, and stop the refresh spinner.
 */
package app.base.ui

import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.events.DownloadNextFileEvent
import app.events.DownloadProcessorServiceFinishedEvent
import app.events.MetadataShareSyncProgressEvent
import events.MetadataSyncFinishedEvent
import sync.MetadataSyncRequest
import app.events.UploadNextFileEvent
import app.events.UploadProcessorServiceFinishedEvent
import app.folder.FolderRefreshListener
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.clouddrive.ui.folders.EmptyRecyclerView
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity
import com.fenrilix.procloud.R
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe

class ShareListFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>, FileBrowserActivity.Reloadable {
    lateinit var recycler: EmptyRecyclerView
    /**
     * Assigned only in onCreateView when a context is present; the loader callbacks and bus
     * handlers use it without a check.
     */
    internal lateinit var adapter: ShareListAdapter
    internal lateinit var swipeContainer: SwipeRefreshLayout
    val eventBus: Bus
    lateinit var emptySearchConstraintLayout: ConstraintLayout
    lateinit var emptySharesConstraintLayout: ConstraintLayout

    init {
        eventBus = ServiceGlobals.mainBus
    }

    /**
     * Unregisters here to balance the register call in onResume; registering the same subscriber
     * twice makes Bus throw, so these two calls must stay paired.
     */
    override fun onPause() {
        eventBus.unregister(this)
        super.onPause()
    }

    override fun getTitle(): String {
        return getString(R.string.share_list)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Only this id with non-null args queries the shares URI. Any other case returns a
        // CursorLoader built from the activity alone, with no URI set. onResume and
        // onReloadRequested always pass a new Bundle, so they take the query branch.
        if (id == LOADER_SHARE_LIST) {
            if (args != null)
                return CursorLoader(
                    requireActivity(),
                    ProviderContract.SharesUris.uri,
                    SHARE_PROJECTION,
                    null,
                    null,
                    "share_name COLLATE NOCASE ASC"
                )
            else
                return CursorLoader(requireActivity())
        } else
            return CursorLoader(requireActivity())
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // The cursor is null when the provider could not answer; the list is then emptied.
        if (loader.id == LOADER_SHARE_LIST) {
            adapter.swapCursor(cursor)
        }
    }

    fun attachAdapter() {
        // Does nothing when a ShareListAdapter is already attached. Otherwise it puts the adapter
        // back and makes the shares empty view the one shown for an empty list.
        if (recycler.adapter !is ShareListAdapter) {
            recycler.adapter = adapter
            recycler.setEmptyView(emptySharesConstraintLayout)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == LOADER_SHARE_LIST) {
            // Passing null lets go of the cursor that the loader is about to close, so the adapter
            // never reads a closed cursor.
            adapter.swapCursor(null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.folder_view, container, false)

        this.emptySearchConstraintLayout = rootView.findViewById<View>(R.id.emptySearchConstraintLayout) as ConstraintLayout
        this.emptySharesConstraintLayout = rootView.findViewById<View>(R.id.emptySharesConstraintLayout) as ConstraintLayout

        this.recycler = rootView.findViewById<View>(R.id.folder_list) as EmptyRecyclerView
        recycler.setEmptyView(emptySharesConstraintLayout)
        recycler.layoutManager = LinearLayoutManager(activity)
        // With clipping off, rows can scroll into the bottom padding instead of being cut off at
        // its edge.
        recycler.clipToPadding = false

        val scale = requireActivity().resources.displayMetrics.density
        // Turns 100 dp into pixels. For example, a density of 2.0 gives 200 px of bottom padding.
        val pixels = (100 * scale).toInt()
        recycler.setPadding(0, 0, 0, pixels)

        this.swipeContainer = rootView.findViewById<View>(R.id.swipeContainer) as SwipeRefreshLayout
        swipeContainer.setOnRefreshListener(FolderRefreshListener(this))

        val context = context
        if (context != null) {
            this.adapter = ShareListAdapter(context)
            recycler.adapter = adapter
        }

        return rootView
    }

    /**
     * Posts a MetadataSyncRequest built with true to the sync bus, not to the main bus this
     * fragment listens on.
     */
    class RefreshRunnable : Runnable {
        override fun run() {
            ServiceGlobals.syncBus.post(MetadataSyncRequest(true))
        }
    }

    override fun onResume() {
        super.onResume()
        val args = Bundle()

        // A sync-finished event posted while the fragment was paused is not delivered to it, so a
        // spinner left running is cleared here.
        if (swipeContainer.isRefreshing) {
            swipeContainer.isRefreshing = false
        }

        eventBus.register(this)
        // initLoader reuses a loader that already has this id, along with its last result. The
        // args count only when the loader is first created.
        LoaderManager.getInstance(this).initLoader(LOADER_SHARE_LIST, args, this)
    }

    override fun onReloadRequested(sortType: Int, reverse: Boolean) {
        val args = Bundle()
        // sortType and reverse are ignored, so the order stays by name. restartLoader drops the
        // current loader and queries again.
        LoaderManager.getInstance(this).restartLoader(LOADER_SHARE_LIST, args, this)
    }

    @Subscribe
    fun onDownloadProcessorServiceFinished(event: DownloadProcessorServiceFinishedEvent) {
        // Rebinds every row, because the processing state may have changed for any share.
        adapter.notifyDataSetChanged()
    }

    @Subscribe
    fun onDownloadNextFile(event: DownloadNextFileEvent) {
        val name = event.name
        // Events without a name are ignored, since rows are found by name.
        if (name != null) {
            adapter.updateProgress(name)
        }
    }

    @Subscribe
    fun onUploadProcessorServiceFinished(event: UploadProcessorServiceFinishedEvent) {
        adapter.notifyDataSetChanged()
    }

    @Subscribe
    fun onUploadNextFile(event: UploadNextFileEvent) {
        val name = event.name
        if (name != null) {
            adapter.updateProgress(name)
        }
    }

    @Subscribe
    fun onMetadataSyncFinished(event: MetadataSyncFinishedEvent) {
        if (swipeContainer.isRefreshing) {
            swipeContainer.isRefreshing = false
        }
    }

    @Subscribe
    fun onMetadataShareSyncProgress(event: MetadataShareSyncProgressEvent) {
        val shareName = event.shareName
        val progress = event.progress
        // The value is stored in progressByName for the next bind, and shown at once if a holder
        // is currently mapped to this share name.
        adapter.progressByName!![shareName] = progress
        val holder = adapter.holdersByName[shareName]
        if (holder != null) {
            holder.catchupLayout.visibility = View.VISIBLE
            holder.catchupProgress.progress = progress
        }
    }

    companion object {
        /**
         * Identifies the loader only within this fragment's LoaderManager. Every callback above
         * checks for it.
         */
        private const val LOADER_SHARE_LIST = 1405

        @JvmField
        val SHARE_PROJECTION = arrayOf(
            "_id",
            "share_name",
            "share_id",
            "sync",
            "status",
            "share_type",
            "subshare_internal_name",
            "acl_type",
            "parent_share_id",
            "company_name")
    }
}
