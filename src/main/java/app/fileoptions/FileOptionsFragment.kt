/*
 * Shows a bottom options sheet for one file or folder entry. onCreateView binds the option rows,
 * wires each to a numbered click listener, then calls updateUI, which sets the name and decides
 * which rows are visible. That choice uses the entry, the read-only flag, the caller's permission,
 * network state and lock rules read from the local share database. A loader computes the size off
 * the main thread and writes the formatted text into fileSizeView when done. The sheet height is
 * recomputed from the visible rows after each visibility pass and on configuration changes, and
 * the hosting activity must implement OptionsListener.
 */
package app.fileoptions

import android.content.Context
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader

import app.events.dispatch.MediaFileManager
import app.files.util.ManagedShareQueries
import app.files.util.ShareDatabases
import app.model.sync.FileEntry
import app.model.sync.ShareInfo
import app.settings.AppSettings
import com.fenrilix.clouddrive.provider.CloudDriveDbHelper
import com.fenrilix.procloud.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/*
    Fragment containing all the file options.
*/

class FileOptionsFragment(@JvmField val item: FileEntry, private val actionsAllowed: Boolean,
                          private val readOnly: Boolean): Fragment() {

    companion object {
        /**
         * Flag given to the listener on the overlay behind the sheet, while each option row gets
         * its own number from 1 to 9.
         */
        const val DEFAULT_FLAGS =  0x00

        private const val EXTRAS_IS_FILE = "EXTRAS_IS_FILE"
        private const val EXTRAS_SHARE_ID = "EXTRAS_SHARE_ID"
        /**
         * Fixed loader id; restartLoader with it discards any earlier size load of this fragment
         * and begins a fresh one.
         */
        private const val FILE_SIZE_LOADER_ID = 5124
    }

    // Initialize listener
    @JvmField var listener: FileOptionsFragment.OptionsListener? = null

    // Date format
    private val dateFormat = SimpleDateFormat("dd-MM-yyyy | HH:mm:ss", Locale.US)

    /**
     * True only when the caller allows actions and the active network reports connected; set by
     * updateActionVisibility, which updateUI calls before reading it for the lock row.
     */
    private var connected = false

    // Option views...
    private lateinit var itemOptionsLayout: ConstraintLayout
    private lateinit var contentLayout: ConstraintLayout
    private lateinit var  fileNameView: TextView
    /**
     * Not private and written from the loader's onLoadFinished, so it must be bound in
     * onCreateView before the loader is started.
     */
    lateinit var fileSizeView: TextView
    private lateinit var showDetailsView: TextView
    private lateinit var openWithView: TextView
    private lateinit var createPublicLinkView: TextView
    private lateinit var renameView: TextView
    private lateinit var saveToFilesView: TextView
    private lateinit var deleteView: TextView
    private lateinit var lockFileView: TextView
    private lateinit var alwaysAvailableView: TextView
    private lateinit var cancelView: TextView
    private lateinit var openWithSeparator: View
    private lateinit var createPublicLinkSeparator: View
    private lateinit var renameSeparator: View
    private lateinit var deleteSeparator: View
    private lateinit var lockFileSeparator: View
    private lateinit var saveToFilesSeparator: View

    // Inflate the layout
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                    savedInstanceState: Bundle?): View {

        // Inflate the layout
        val rootView = inflater.inflate(R.layout.fragment_options, container, false)

        // Setup container
        val viewOnClickListener = FileOptionsClickListener(this, DEFAULT_FLAGS)
        val overlayLayout: View = rootView.findViewById(R.id.overlayConstraintLayout)
        // A tap on the area around the sheet goes through the same listener class, carrying
        // DEFAULT_FLAGS instead of a row number.
        overlayLayout.setOnClickListener(viewOnClickListener)

        // Find item's views...
        itemOptionsLayout = rootView.findViewById(R.id.itemOptionsConstraintLayout)
        contentLayout = rootView.findViewById(R.id.contentView)
        fileNameView = rootView.findViewById(R.id.fileNameTextView)
        fileSizeView = rootView.findViewById(R.id.fileSizeTextView)
        showDetailsView = rootView.findViewById(R.id.showDetailsTextView)
        openWithView = rootView.findViewById(R.id.openWithTextView)
        createPublicLinkView = rootView.findViewById(R.id.createPublicLinkTextView)
        renameView = rootView.findViewById(R.id.renameTextView)
        saveToFilesView = rootView.findViewById(R.id.saveToFilesTextView)
        deleteView = rootView.findViewById(R.id.deleteTextView)
        lockFileView = rootView.findViewById(R.id.lockTextView)
        alwaysAvailableView = rootView.findViewById(R.id.alwaysAvailableTextView)
        cancelView = rootView.findViewById(R.id.cancelTextView)
        openWithSeparator = rootView.findViewById(R.id.openWithSeparator)
        createPublicLinkSeparator = rootView.findViewById(R.id.createPublicLinkSeparator)
        renameSeparator = rootView.findViewById(R.id.renameSeparator)
        deleteSeparator = rootView.findViewById(R.id.deleteSeparator)
        lockFileSeparator = rootView.findViewById(R.id.lockFileSeparator)
        saveToFilesSeparator = rootView.findViewById(R.id.saveToFilesSeparator)

        // Set the labels...
        if (savedInstanceState == null)
            // Placeholder shown until the size loader delivers; on a restored state the text is
            // left as it is.
            fileSizeView.text = String.format("%d MB", 0)

        // Each row gets its own listener instance with a distinct number, 1 to 9, which is what
        // tells the options apart.
        showDetailsView.setOnClickListener(FileOptionsClickListener(this, 1))
        openWithView.setOnClickListener(FileOptionsClickListener(this, 2))
        saveToFilesView.setOnClickListener(FileOptionsClickListener(this, 3))
        // These three rows are forced visible here, but updateUI runs right after and may hide
        // them again through updateActionVisibility.
        createPublicLinkView.visibility = View.VISIBLE
        createPublicLinkView.setOnClickListener(FileOptionsClickListener(this, 4))
        renameView.visibility = View.VISIBLE
        renameView.setOnClickListener(FileOptionsClickListener(this, 5))
        deleteView.visibility = View.VISIBLE
        deleteView.setOnClickListener(FileOptionsClickListener(this, 6))
        lockFileView.setOnClickListener(FileOptionsClickListener(this, 7))
        alwaysAvailableView.setOnClickListener(FileOptionsClickListener(this, 8))
        cancelView.setOnClickListener(FileOptionsClickListener(this, 9))

        // Update the UI with the item's data...
        updateUI(item, actionsAllowed)

        // Init the loader to get the file size
        val bundle = Bundle()
        // The loader arguments carry only the kind of entry and its share id; the internal name is
        // read straight from item in onCreateLoader.
        bundle.putBoolean(EXTRAS_IS_FILE, item.isFile)
        bundle.putString(EXTRAS_SHARE_ID, item.shareId)

        // Load from the loader in background
        LoaderManager.getInstance(this).restartLoader(FILE_SIZE_LOADER_ID, bundle, loaderCallbacks).forceLoad()
        // ShareSizeLoader does not override onStartLoading, so forceLoad is what actually starts
        // loadInBackground.
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so it is not kept after the fragment leaves the activity.
        listener = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Call super
        super.onConfigurationChanged(newConfig)
        // Only the sheet height is recalculated on rotation; orientation and tablet detection
        // decide its cap.
        updateSheetHeight(newConfig)
    }

    // Loader callbacks
    private val loaderCallbacks = object : LoaderManager.LoaderCallbacks<SizeResult> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<SizeResult> {
            // args is the bundle built in onCreateView for loads started there, so the non-null
            // assertion holds for them.
            val isFile = args!!.getBoolean(EXTRAS_IS_FILE)
            val shareId = args.getString(EXTRAS_SHARE_ID)
            return ShareSizeLoader(requireActivity().applicationContext, isFile,
                    item.internalName, shareId)
        }

        // Runs on the main thread once loadInBackground returns; only the formatted text of the
        // result is used.
        override fun onLoadFinished(loader: Loader<SizeResult>, data: SizeResult) {
            // Update the size text view
            fileSizeView.text = data.sizeText
        }

        override fun onLoaderReset(loader: Loader<SizeResult>) {
        }
    }

    private class ShareSizeLoader(context: Context?, private val isFile: Boolean,
                                  private val internalName: String?, private val shareId: String?) :
        AsyncTaskLoader<SizeResult>(context!!) {
        /**
         * Files read their stored size from the virtual_files table; folders ask
         * ManagedShareQueries for the share and sub-share sizes.
         */
        override fun loadInBackground(): SizeResult {
            // Perform the query...
            var cursor: Cursor
            var size: Long = 0
            if (isFile) {
                // Get reference to the database
                val db = ShareDatabases.openReadableDatabase(context,
                        CloudDriveDbHelper.companion, context)

                cursor = db.query("virtual_files", arrayOf("file_size"),
                        "internal_name=?", arrayOf(internalName!!),
                        null, null, null)

                // Move the cursor
                while (cursor.moveToNext()) {
                    // If several rows match, the last one read wins; with no row the size stays 0
                    // and the sheet shows a formatted zero.
                    size = cursor.getLong(0)
                }
                cursor.close()
                // The stored size goes in the second slot because SizeResult builds sizeText from
                // that argument.
                return SizeResult(0, size, true)
            } else {
                // Get size...
                val ctx = context
                // Both ids must be non-null for a folder, otherwise the assertions throw inside
                // the background load.
                val mainShareSize = ManagedShareQueries.computeShareSize(ctx, internalName!!, shareId!!)
                val subShareSize = ManagedShareQueries.computeSubShareSize(ctx,
                        internalName, shareId)

                return SizeResult(mainShareSize, subShareSize, false)
            }
        }
    }

    // Result of the size loader
    private class SizeResult(mainSize: Long, subShareSize: Long, isFile: Boolean) {
        /**
         * The text comes from the second constructor argument, which holds the stored size for a
         * file and the sub-share size for a folder.
         */
        val sizeText: String = MediaFileManager.instance.formatSize(subShareSize)
    }

    // Update the sheet height based on the visible actions
    private fun updateSheetHeight(newConfig: Configuration) {
        // Set height...
        var newHeight = dpToPx(355, requireActivity())

        val tm: TelephonyManager = requireActivity().getSystemService(Context.TELEPHONY_SERVICE)
                as TelephonyManager
        // A device with no phone radio counts as a tablet here; tablets skip the 255dp landscape
        // cap and go through the height checks below.
        val isTablet = (tm.phoneType == TelephonyManager.PHONE_TYPE_NONE)

        // Analyze height...
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !isTablet) {
            // Use default metric
            newHeight = dpToPx(255, requireActivity())
        }
        else {
            // Height available (maximized)...
            val wm = requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            // Usable height is the screen height minus 60dp; for example 2400px at density 3 gives
            // 2400 - 180 = 2220px.
            val appHeight = size.y - dpToPx(60, requireActivity())

            // Get status height
            var resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            // A system dimension that cannot be found yields id 0 and is treated as zero height.
            val statusBarHeight = if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            }
            else {
                0
            }

            // Get navigation bar height...
            resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            // Continuing the example, a 72px status bar and a 144px navigation bar leave 2004px,
            // which exceeds 556dp = 1668px, so the cap becomes 1668px; otherwise it stays at
            // 355dp.
            val navigationBarHeight = if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            }
            else {
                0
            }

            // Check difference between height available
            if (appHeight - statusBarHeight - navigationBarHeight >
                    dpToPx(556, requireActivity())) {
                // Use maximized value (556 is the maximum height of the sheet...)
                newHeight = dpToPx(556, requireActivity())
            }
        }

        // First add height of the bottom view...
        var contentHeight = dpToPx(74, requireActivity())

        // Loop through all the views of the layout...
        for (i in 0 until contentLayout.childCount) {
            // Get the view by index
            val v = contentLayout.getChildAt(i) ?: throw IndexOutOfBoundsException()
            // Rows are added only while the total is below the cap, so the result can exceed it by
            // one row. At density 2 the start is 148px and each action adds 122px: 148, 270, 392,
            // 514, 636, 758 against a 710px cap, so five actions are counted. Only children tagged
            // with the string action count.
            if (contentHeight < newHeight && v.visibility == View.VISIBLE) {
                // Check if the view is a control...
                if (v.tag == "action") {
                    // Add the height of the action and its separator
                    contentHeight += dpToPx(60, requireActivity()) + dpToPx(1, requireActivity())
                }
            }
        }

        // Initialize layout parameters
        val params = itemOptionsLayout.layoutParams
        // The computed height is written back into the sheet's layout params; assigning them again
        // makes the view lay out anew.
        params.height = contentHeight
        itemOptionsLayout.layoutParams = params
    }

    private fun updateUI(res: FileEntry, actionsAllowed: Boolean) {
        // Must run first: it sets connected, which the lock rows below depend on, and posts the
        // height update that then sees every row changed here.
        updateActionVisibility(actionsAllowed)

        // Update text based on resource and save
        fileNameView.text = res.publicName

        // Update shared folder
        alwaysAvailableView.text = getString(if (res.sync) R.string.remove_always_available_2 else
            R.string.always_available_2)

        // Init fragment visibility to avoid errors with the buttons
        if (res.isFile) {
            // Read-only files hide Open with; Save to files is always shown for files.
            openWithView.visibility = if (readOnly) View.GONE else View.VISIBLE
            openWithSeparator.visibility = if (readOnly)View.GONE else View.VISIBLE

            saveToFilesView.visibility = View.VISIBLE
            saveToFilesSeparator.visibility = View.VISIBLE

            // Get user e-mail
            val userMail = AppSettings.getInstance().getUserMail()

            // Share used for the lock checks
            var sharedFolderId: String? = res.parentId

            // Get the managed shares...
            val managedShares: MutableList<ShareInfo> = mutableListOf()

            // updateUI is only called from onCreateView, which runs after onAttach, so the
            // activity is present for context!!.
            val context = activity

            // Open database
            val databasesHelpers = CloudDriveDbHelper.companion.getInstance(context!!)!!
            val db1 = databasesHelpers.readableDatabase

            // Select all the managed shares...
            val sharesCursor = db1.rawQuery("SELECT * FROM managed_shares",
                    null)

            // Read the managed shares...
            while (sharesCursor.moveToNext()) {
                // Get shared folder info...
                val share = ShareInfo()

                // Get shared indexes
                val shareIdColumn = 2
                // Positional indices into SELECT *, so they rely on the column order of the
                // managed_shares table.
                val subShareColumn = 24
                val shareNameIndex = 4
                val parentShareIdColumn = 23
                val shareTypeIndex = 22
                val statusIndex = 20

                // Extract info...
                share.shareId = sharesCursor.getString(shareIdColumn)
                share.parentShareId = sharesCursor.getString(parentShareIdColumn)
                share.shareName = sharesCursor.getString(shareNameIndex)
                share.subShareInternalName = sharesCursor.getString(subShareColumn)
                share.shareType = sharesCursor.getInt(shareTypeIndex)
                share.status = sharesCursor.getInt(statusIndex)

                // Assign item to current local variable
                managedShares.add(share)
            }
            sharesCursor.close()
            // If the entry's own share id is a managed share, the lock checks use it; otherwise
            // they use the parent id set above.
            for (share in managedShares) {
                if (res.shareId == share.shareId) {
                    // Update shared folder id
                    sharedFolderId = res.shareId
                    break
                }
            }

            // Check if the lock option can be used
            var lockAllowed = true
            // A file locked by the current user, compared without case, keeps lockAllowed true;
            // one locked by someone else needs write access on the share.
            if (res.isLocked) {
                // Locked by another user...
                if (!userMail.equals(res.lockedBy, ignoreCase = true)) {
                    //Get the context
                    val context1 = this.context
                    val shareedFolderQuery = "share_id=?"

                    //Get the database and perform query
                    val db = ShareDatabases.openReadableDatabase(context1, CloudDriveDbHelper.companion, context1)
                    // sharedFolderId must be non-null here; a null parent id with no matching
                    // share makes the assertion throw.
                    val cursor = db.query("managed_shares", arrayOf("acl_type"), shareedFolderQuery,
                        arrayOf(sharedFolderId!!), null, null, null)

                    // Check if there is data
                    val aclTypeViewWritable = cursor.moveToNext() && cursor.getInt(0) == 2
                    cursor.close()
                    if (!aclTypeViewWritable) {
                        //get the databasehelper...
                        val databaseHelper = CloudDriveDbHelper.companion.getInstance(this.context!!)!!

                        //get the database and perform the query
                        val readableDb = databaseHelper.readableDatabase
                        val cursorLocalManagedShare = readableDb.query("managed_shares",
                            arrayOf("association_type"), shareedFolderQuery,
                            arrayOf(sharedFolderId),
                            null, null, null)

                        // An association_type of 2 also permits it; only when both checks fail is
                        // lockAllowed cleared.
                        val associationTypeViewWritable = (cursorLocalManagedShare.moveToNext()
                                && cursorLocalManagedShare.getInt(0) == 2)
                        cursorLocalManagedShare.close()
                        if (!associationTypeViewWritable) {
                            lockAllowed = false
                        }
                    }
                }
            }
            else{
                // An unlocked file follows the caller's permission alone.
                lockAllowed = actionsAllowed
            }
            // Row and separator share one condition: lock permission, connection, caller
            // permission and being a file must all hold.
            lockFileSeparator.visibility = if (!lockAllowed || !connected ||
                !actionsAllowed || !res.isFile)
                View.GONE else View.VISIBLE
            lockFileView.visibility = if (!lockAllowed || !connected ||
                !actionsAllowed || !res.isFile)
                View.GONE else View.VISIBLE
            // The same row toggles between lock and unlock according to the entry's current lock
            // state.
            lockFileView.text = getString(if (res.isLocked) R.string.unlock_file else R.string.lock_file)
        }
        else {

            // Hide option not needed for folders...
            openWithSeparator.visibility = View.GONE
            // Folders never offer Open with, lock or Save to files, whatever the permissions.
            openWithView.visibility = View.GONE
            lockFileSeparator.visibility = View.GONE
            lockFileView.visibility = View.GONE
            saveToFilesSeparator.visibility = View.GONE
            saveToFilesView.visibility = View.GONE
        }
    }

    /**
     * Sets connected and the rows that depend only on it. The height update is posted to the main
     * looper, so it runs after the current work and counts rows that updateUI changes after this
     * call.
     */
    fun updateActionVisibility(actionsAllowed: Boolean) {
        // Update connected state
        connected = actionsAllowed
        // The network check runs only when actions are allowed, because && short-circuits; no
        // active network counts as offline.
        connected = connected && run {

            // Check network type
            val cm = activity?.getSystemService(
                Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            @Suppress("DEPRECATION")
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo

            if (activeNetwork != null) { // connected to the internet

                @Suppress("DEPRECATION")
                activeNetwork.isConnected
            } else {
                // not connected to internet
                false
            }
        }
        // Rename and public link need connection and permission; delete additionally requires the
        // fragment not to be read-only.
        renameSeparator.visibility = if (connected && actionsAllowed) View.VISIBLE else View.GONE
        renameView.visibility = if (connected && actionsAllowed) View.VISIBLE else View.GONE
        deleteSeparator.visibility = if (connected && actionsAllowed && !this.readOnly)
            View.VISIBLE else View.GONE
        deleteView.visibility = if (connected && actionsAllowed && !this.readOnly) View.VISIBLE
            else View.GONE
        createPublicLinkSeparator.visibility = if(connected && actionsAllowed) View.VISIBLE else View.GONE
        createPublicLinkView.visibility = if(connected && actionsAllowed) View.VISIBLE else View.GONE

        // Update the sheet height after setting the visibility
        Handler(Looper.getMainLooper()).post { updateSheetHeight(resources.configuration) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Binds the host as listener; a host that does not implement OptionsListener fails at
        // attach time with ClassCastException.
        if (context is OptionsListener) {
            listener = context
        } else {
            throw ClassCastException(context.toString()
                    + " must implement OnOptionsFragmentInteractionListener")
        }
    }

    private fun dpToPx(dp: Int, context: Context): Int {
        val density: Float = context.resources.displayMetrics.density
        // Truncates toward zero: 1dp at density 1.5 gives 1px, 355dp at density 2.625 gives 931px.
        return (dp.toFloat() * density).toInt()
    }

    /**
     * Formats a millisecond timestamp in the device's default time zone as day-month-year and
     * time; null yields ??? instead.
     */
    fun dateToString(creationDate: Long?): String {
        if (creationDate != null)
            return dateFormat.format(Date(creationDate))

        return "???"
    }

    // This interface must be implemented by the activity that hosts this fragment
    interface OptionsListener {
        /**
         * A host activity must provide every one of these callbacks, since onAttach rejects any
         * host that does not implement the interface.
         */
        fun onOpenWith()
        fun onCreatePublicLink()
        fun onShowDetails(args: Bundle)
        fun onSaveToFiles()
        fun onRename()
        fun onDelete()
        fun onDeleteFile()
        fun onAlwaysAvailable()
        fun onLockFile()
    }
}
