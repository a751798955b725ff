/*
 * Lists a folder's contents so the user can pick a destination, and reports the choice to the host
 * activity through ShareSelectionListener. onAttach requires the host to implement that listener,
 * and onCreateView builds the list and its adapter. onStart works out parentId, shareId and
 * isShareRoot from the arguments and the managed_shares table, then starts a cursor loader whose
 * rows the adapter shows. onCreateLoader reads those three fields, so they must be set before
 * initLoader. Row taps come back through SelectFolderAdapter.Listener and are forwarded to the
 * host.
 */
package app.folderselector

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager

import com.fenrilix.clouddrive.provider.CloudDriveDbHelper
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.ui.folders.EmptyRecyclerView
import com.fenrilix.procloud.R

import java.util.ArrayList

import app.filedb.FileStore2
import app.model.sync.FileEntry
import app.model.sync.ShareInfo

class FolderSelectFragment : Fragment(), LoaderManager.LoaderCallbacks<Cursor>, SelectFolderAdapter.Listener {
    lateinit var recyclerView: EmptyRecyclerView
    private lateinit var adapter: SelectFolderAdapter
    /**
     * Set in onAttach and cleared in onDetach, so a selection made while detached is silently
     * dropped by the safe calls.
     */
    var listener: ShareSelectionListener? = null
    private lateinit var emptyFolderLayout: ConstraintLayout
    lateinit var emptySearchLayout: ConstraintLayout
    /**
     * Filled in onStart and read by onCreateLoader. It stays null unless the parent argument is a
     * share root.
     */
    private var shareId: String? = null
    /**
     * Starts as the parent argument and may be replaced by a matching share id from
     * managed_shares.
     */
    private var parentId: String? = null
    private var isShareRoot: Boolean = false

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        // A host that does not implement ShareSelectionListener fails at attach time with a
        // ClassCastException that names the activity.
        listener = try {
            activity as ShareSelectionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnFolderOpenedListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_folder_select, container, false)
        emptyFolderLayout = view.findViewById(R.id.emptyFolderConstraintLayout)
        emptySearchLayout = view.findViewById(R.id.emptySearchConstraintLayout)
        recyclerView = view.findViewById(R.id.folder_list)
        recyclerView.setEmptyView(emptyFolderLayout)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.clipToPadding = false
        // Bottom padding of 100dp converted to pixels; at density 2.0 this is 200 px. With
        // clipToPadding off, the last rows can scroll up above that gap.
        recyclerView.setPadding(0, 0, 0, (100 * requireActivity().resources.displayMetrics.density).toInt())
        // Gives null when there are no arguments, and empty text when the key is missing.
        val emptyText = arguments?.getString("EXTRA_DEFAULT_TEXT", "")
        view.findViewById<TextView>(R.id.emptyFolderTextView).text = emptyText
        adapter = SelectFolderAdapter(requireActivity())
        adapter.listener = this
        recyclerView.adapter = adapter
        return view
    }

    /**
     * Restores this fragment's adapter and empty view when the list is showing some other adapter.
     * It does nothing if a SelectFolderAdapter is already attached.
     */
    fun attachAdapter() {
        if (recyclerView.adapter !is SelectFolderAdapter) {
            recyclerView.adapter = adapter
            recyclerView.setEmptyView(emptyFolderLayout)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // setElevation takes pixels, so the whole fragment view is raised by 100 px and draws
        // above lower-elevation siblings.
        ViewCompat.setElevation(requireView(), 100f)
    }

    override fun onDestroyView() {
        // Clears the adapter's listener before the view is torn down, so later row taps do not
        // reach this fragment.
        adapter.listener = null
        super.onDestroyView()
    }

    fun getParentIdArg() = requireArguments().getString("EXTRAS_PARENT_ID")
    fun getShareIdArg() = requireArguments().getString("EXTRAS_SHARE_ID")

    /** The folder shown here; a new folder is created inside it. */
    fun getCurrentFolderId() = getParentIdArg()
    fun getShareId() = getShareIdArg()

    override fun onFileSelected(entry: FileEntry) {
        // Each !! throws if the entry lacks that field. A file tap confirms the selection with the
        // share, parent, internal and public names.
        listener?.onSelectionConfirmed(entry.shareId!!, entry.parentId!!, entry.internalName!!, entry.publicName!!)
    }

    override fun onFolderSelected(entry: FileEntry) {
        // A folder tap asks the host to open that folder rather than confirming a selection.
        listener?.openSubFolder(entry.shareId!!, entry.internalName!!, entry.publicName!!)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return when (id) {
            LOADER_ID_FILES -> {
                // The query matches rows whose parent_id is either the parent argument or the
                // resolved parentId. At a share root both placeholders become shareId. For
                // example, parent "a" resolved to share "s" matches parent_id "a" or "s".
                var parent = args!!.getString("EXTRAS_PARENT_ID")
                var tempParentId = parentId
                if (isShareRoot) {
                    tempParentId = shareId
                    parent = tempParentId
                }
                CursorLoader(requireActivity(), ProviderContract.FilesUris.filesUriAlt, FileStore2.columns,
                    "parent_id IN ( ?, ?) ",
                    arrayOf(parent, tempParentId),
                    "(attributes & 16 == 16) DESC,public_name COLLATE NOCASE ASC")
            }
            else -> CursorLoader(requireActivity())
        }
    }

    override fun onStart() {
        super.onStart()

        // Throws if the parent argument is missing, because of the !!.
        isShareRoot = FileStore2.instance.isShareRoot(requireActivity(), arguments?.getString("EXTRAS_PARENT_ID")!!)
        parentId = arguments?.getString("EXTRAS_PARENT_ID")

        // Loads every managed share into a ShareInfo by fixed column position, so these indexes
        // must match the table's column order.
        val list = ArrayList<ShareInfo>()
        val openHelper = CloudDriveDbHelper.companion.getInstance(activity!!)!!
        val query = "SELECT * FROM managed_shares"
        val cursor = openHelper.readableDatabase.rawQuery(query, null)
        while (cursor.moveToNext()) {
            var temp = ShareInfo()
            temp.shareId = cursor.getString(2)
            temp.parentShareId = cursor.getString(23)
            temp.shareName = cursor.getString(4)
            temp.subShareInternalName = cursor.getString(24)
            temp.shareType = cursor.getInt(22)
            temp.status = cursor.getInt(20)
            list.add(temp)
        }
        cursor.close()

        // At a share root the share id comes straight from the arguments. Otherwise a share whose
        // id or sub-share internal name equals the parent argument becomes parentId. A share whose
        // id equals the share argument but differs from the current file's shareId sets parentId
        // to the share argument and ends the search.
        if (isShareRoot) {
            shareId = arguments?.getString("EXTRAS_SHARE_ID")
        }
        else {
            val fileStore = FileStore2.instance
            val currentFile = fileStore.findByInternalName(requireActivity(), arguments?.getString("EXTRAS_PARENT_ID")!!)
            if (currentFile != null) {
                fileStore.listChildren(requireActivity(), currentFile.internalName!!)
                for (sh in list) {
                    if (arguments?.getString("EXTRAS_PARENT_ID").equals(sh.subShareInternalName)) {
                        parentId = sh.shareId
                    }
                    else if (arguments?.getString("EXTRAS_PARENT_ID").equals(sh.shareId)) {
                        parentId = sh.shareId
                    }
                    if (arguments?.getString("EXTRAS_SHARE_ID").equals(sh.shareId)) {
                        if (!currentFile.shareId.equals(sh.shareId)) {
                            parentId = arguments?.getString("EXTRAS_SHARE_ID")
                            break
                        }
                    }
                }
            }
        }
        // initLoader reuses an existing loader with this id, so onCreateLoader and these arguments
        // take effect only when no such loader exists yet.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_FILES, arguments, this)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        when (loader.id) {
            // New rows replace the adapter's cursor. On reset, null is passed so the adapter stops
            // using a cursor the loader is about to close.
            LOADER_ID_FILES -> adapter.swapCursor(data)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        when (loader.id) {
            LOADER_ID_FILES -> adapter.swapCursor(null)
        }
    }

    private companion object {

        /**
         * Id of the only loader this fragment starts. onCreateLoader and the load callbacks match
         * on it.
         */
        private const val LOADER_ID_FILES = 1868129
    }
}
