/*
 * Shows the rows of a file-database cursor as a RecyclerView list, with two layouts: one for
 * folders and one for files. For each position, the adapter moves the inherited cursor to that
 * row. It reads the row into a FileEntry through FileStore2 and fills the matching holder. A
 * shared FileSelection decides whether rows show checkboxes and how taps behave. Taps and long
 * presses are turned into events on ServiceGlobals.mainBus. File holders also register with
 * TransferProgress, which lets upload and download progress redraw their own row after binding.
 */
package app.base.ui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.events.FileMenuEvent
import app.events.OpenFileEvent
import app.events.SelectedItemsEvent
import app.events.SelectionChangedEvent
import app.events.ToggleSelectionModeEvent
import app.events.dispatch.MediaFileManager
import app.filedb.FileStore2
import app.files.util.ManagedShareQueries
import app.model.sync.FileEntry
import app.ui.CursorRecyclerAdapter
import app.ui.TransferProgress
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.procloud.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import resources.ResourceCompatUtils

/**
 * The selection argument may be null, and in that case a fresh FileSelection is used. offline is
 * mutable and only affects which transfer-state icon a file row shows.
 */
class FileListAdapter(
    private val context: Context,
    selection: FileSelection?,
    private var offline: Boolean
) : CursorRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Shared by binding and by the progress callbacks to print lastWriteTime as day-month-year.
     * Locale.US keeps the digits and separators the same on every device locale.
     */
    val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.US)
    var selection = selection ?: FileSelection()

    /**
     * With no cursor attached, the list is empty.
     */
    override fun getItemCount(): Int {
        return cursor?.count ?: 0
    }

    /**
     * A row whose integer in column 3 has bit 0x10 set gets type 0 and the folder layout. Any
     * other row gets type 1 and the file layout. Without a cursor, 0 is returned.
     */
    override fun getItemViewType(position: Int): Int {
        cursor?.apply {
            moveToPosition(position)
            return if ((getInt(3) and 0x10) != 0x10) 1 else 0
        }
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        // The view type comes from getItemViewType, so type 1 always pairs with FileViewHolder and
        // every other value with FolderViewHolder.
        return if (viewType == 1) { // file item
            val view = inflater.inflate(R.layout.file_item, parent, false)
            FileViewHolder(view)
        } else { // folder item
            val view = inflater.inflate(R.layout.folder_item, parent, false)
            FolderViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding does nothing when no cursor is attached. The cursor must be repositioned before
        // readItem, because readItem reads whatever row is current.
        val cursor = cursor ?: return
        cursor.moveToPosition(position)

        val virtualFile = FileStore2.instance.readItem(cursor)

        if (holder is FolderViewHolder) {
            holder.virtualFile = virtualFile
            // Backgrounds form one rounded card across the whole cursor, counting files and
            // folders together. With 3 rows, position 0 gets rounded top plus a separator,
            // position 1 plain white plus a separator, and position 2 rounded bottom with no
            // separator. A single row gets a fully rounded card and no separator.
            if (cursor.count == 1) {
                holder.container.background = ResourceCompatUtils.getDrawable(context, R.drawable.rounded_white_section)
                holder.separatorLineView.visibility = View.GONE
            } else if (position == 0) {
                holder.container.background = ResourceCompatUtils.getDrawable(context, R.drawable.rounded_top_view)
                holder.separatorLineView.visibility = View.VISIBLE
            } else if (position > 0 && position < cursor.count - 1) {
                holder.container.background = ResourceCompatUtils.getDrawable(context, R.color.white)
                holder.separatorLineView.visibility = View.VISIBLE
            } else if (position == cursor.count - 1) {
                holder.container.background = ResourceCompatUtils.getDrawable(context, R.drawable.rounded_bottom_view)
                holder.separatorLineView.visibility = View.GONE
            }
            holder.fileNameTextView.text = virtualFile.publicName
            // Tags tell onClick what was tapped: 0 for the row itself, which opens the entry, and
            // 1 for the right-hand icon, which opens the menu.
            holder.itemView.tag = 0
            holder.itemView.setOnClickListener(holder)

            // Only a folder with a non-null internal name can count as a sub-share. It does so
            // when ManagedShareQueries finds a share by that sub-share name, and it then gets the
            // sub-share folder icon.
            val isSubShare = !virtualFile.isFile && virtualFile.internalName.let { internalName ->
                internalName != null &&
                        ManagedShareQueries.findShareBySubShareName(context, internalName) != null
            }
            holder.fileTypeImageView.setImageResource(
                if (isSubShare) R.drawable.ic_subshare_folder_item
                else R.drawable.ic_folder_item
            )

            // Synced folders show the state image at level 2 and push the name to the bottom to
            // leave room for it. Unsynced folders hide the image and center the name vertically.
            if (!virtualFile.sync) {
                holder.folderStateImageView.visibility = View.GONE
                holder.fileNameTextView.gravity = Gravity.CENTER_VERTICAL
            } else {
                holder.folderStateImageView.setImageLevel(2)
                holder.folderStateImageView.visibility = View.VISIBLE
                holder.fileNameTextView.gravity = Gravity.BOTTOM
            }

            holder.iconRight.tag = 1
            // The menu icon is hidden while selecting, so only the checkbox and row taps are
            // active.
            holder.iconRight.visibility = if (selection.selectionMode) View.GONE else View.VISIBLE

            // Holders are recycled, so every branch sets checkbox visibility, activation and the
            // icon listener explicitly. This stops state left over from another row from showing
            // through.
            if (selection.selectionMode) {
                holder.selectedImageView.visibility = View.VISIBLE
                holder.iconRight.setOnClickListener(null)
                holder.itemView.isActivated = true

                // update the selected icon accourding to 'is selected' state
                if (selection.isSelected(virtualFile)) {
                    holder.selectedImageView.setImageResource(R.drawable.ic_selection_checkbox_selected)
                } else {
                    holder.selectedImageView.setImageResource(R.drawable.ic_selection_checkbox_unselected)
                }
            } else {
                holder.selectedImageView.visibility = View.GONE
                holder.itemView.isActivated = false
                holder.iconRight.setOnClickListener(holder)
            }

        } else {
            holder as FileViewHolder
            holder.virtualFile = virtualFile

            if (cursor.count == 1) {

                holder.container.background = ResourceCompatUtils.getDrawable(context, R.drawable.rounded_white_section)

                holder.separatorLineView.visibility = View.GONE

            } else if (position == 0) {

                holder.container.background = ResourceCompatUtils.getDrawable(context, R.drawable.rounded_top_view)
                holder.separatorLineView.visibility = View.VISIBLE

            } else if (position > 0 && position < cursor.count - 1) {
                holder.container.background = ResourceCompatUtils.getDrawable(context, R.color.white)
                holder.separatorLineView.visibility = View.VISIBLE
            } else if (position == cursor.count - 1) {

                holder.container.background = ResourceCompatUtils.getDrawable(context, R.drawable.rounded_bottom_view)
                holder.separatorLineView.visibility = View.GONE
            }
            holder.fileNameTextView.text = virtualFile.publicName

            holder.itemView.tag = 0
            holder.itemView.setOnClickListener(holder)

            holder.iconRight.tag = 1

            // publicName must not be null here, because the !! throws otherwise. The icon is
            // chosen by MediaFileManager from the file name.
            holder.fileTypeImageView.setImageResource(MediaFileManager.instance.getIconRes(virtualFile.publicName!!))
            holder.fileSizeTextView.visibility = View.VISIBLE
            holder.dateModifiedTextView.visibility = View.VISIBLE
            holder.fileSizeTextView.text = MediaFileManager.instance.formatSize(virtualFile.fileSize)
            holder.dateModifiedTextView.text = dateFormat.format(Date(virtualFile.lastWriteTime))

            // Only entries with state 0 are shown enabled. Other states grey out the name, size
            // and date, and also block selection and the menu icon below.
            val enabled = virtualFile.state == 0
            holder.fileNameTextView.isEnabled = enabled
            holder.fileSizeTextView.isEnabled = enabled
            holder.dateModifiedTextView.isEnabled = enabled

            // This mirrors the icon branches below. The states area is shown when a lock icon or a
            // transfer-state icon will appear, and hidden otherwise.
            if (virtualFile.sync && (virtualFile.downloaded || !offline && !virtualFile.downloaded) || !virtualFile.sync && (virtualFile.downloaded || !offline && virtualFile.state != 0) || virtualFile.isLocked) {
                holder.statesLayout.visibility = View.VISIBLE
            } else {
                holder.statesLayout.visibility = View.GONE
            }
            // Image level 0 selects the lock drawable's single used state here.
            if (virtualFile.isLocked) {
                holder.lockedImageView.visibility = View.VISIBLE
                holder.lockedImageView.setImageLevel(0)
            } else {
                holder.lockedImageView.visibility = View.GONE
            }

            // Level 2 marks a synced file that is downloaded, and level 4 a synced file that is
            // not downloaded while online. When the lock icon is visible, each branch also offsets
            // the state icon 4 dp from it.
            if (virtualFile.sync) {
                if (virtualFile.downloaded) {
                    holder.fileStateImageView.visibility = View.VISIBLE
                    holder.fileStateImageView.setImageLevel(2)
                    val layoutParams = holder.fileStateImageView.layoutParams as ViewGroup.MarginLayoutParams
                    // The lock visibility was set just above, so the margin tracks it. At density
                    // 2.0, 4 dp becomes 8 px; with no lock the margin is 0.
                    layoutParams.leftMargin = holder.dpToPx(if (holder.lockedImageView.visibility != View.GONE) 4 else 0, context)
                    holder.fileStateImageView.layoutParams = layoutParams
                }
                if (!offline && !virtualFile.downloaded) {
                    holder.fileStateImageView.visibility = View.VISIBLE
                    holder.fileStateImageView.setImageLevel(4)
                    val layoutParams2 = holder.fileStateImageView.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams2.leftMargin = holder.dpToPx(if (holder.lockedImageView.visibility != View.GONE) 4 else 0, context)
                    holder.fileStateImageView.layoutParams = layoutParams2
                }
            } else if (virtualFile.downloaded) {
                holder.fileStateImageView.visibility = View.VISIBLE
                holder.fileStateImageView.setImageLevel(1)
                val layoutParams3 = holder.fileStateImageView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams3.leftMargin = holder.dpToPx(if (holder.lockedImageView.visibility != View.GONE) 4 else 0, context)
                holder.fileStateImageView.layoutParams = layoutParams3
            } else if (!offline && virtualFile.state != 0) {  // not downloaded and we have internet
                holder.fileStateImageView.visibility = View.VISIBLE
                holder.fileStateImageView.setImageLevel(3)
                val layoutParams4 = holder.fileStateImageView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams4.leftMargin = holder.dpToPx(if (holder.lockedImageView.visibility != View.GONE) 4 else 0, context)
                holder.fileStateImageView.layoutParams = layoutParams4
            } else if (virtualFile.state == 0) {
                holder.fileStateImageView.visibility = View.GONE
            }
            // The menu icon shows only for state-0 entries outside selection mode.
            holder.iconRight.visibility = if (virtualFile.state == 0 && !selection.selectionMode) View.VISIBLE else View.GONE

            // Bind always starts in the idle look, with progress hidden and the size visible. Any
            // progress display comes from the later TransferProgress callbacks.
            holder.progressBar.visibility = View.GONE
            holder.progressBarImageView.visibility = View.GONE
            holder.progressTextView.visibility = View.GONE
            holder.fileSizeTextView.visibility = View.VISIBLE

            // The 6 dp right margin is the idle value. The progress callbacks set it to 0 while a
            // transfer runs and back to 6 when it ends.
            var layoutParams5 = holder.progressTextView.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams5.rightMargin = holder.dpToPx(6, context)
            holder.progressTextView.layoutParams = layoutParams5
            // internalName must not be null for file rows, because the !! throws otherwise. It is
            // the key under which this holder is registered as the TransferProgress listener.
            val key = virtualFile.internalName!!
            TransferProgress.instance.register(key, holder)
            if (selection.selectionMode) {
                holder.selectedImageView.visibility = View.VISIBLE
                holder.iconRight.setOnClickListener(null)
                holder.itemView.isActivated = true
                if (selection.isSelected(virtualFile)) {
                    holder.selectedImageView.setImageResource(R.drawable.ic_selection_checkbox_selected)
                } else {
                    holder.selectedImageView.setImageResource(R.drawable.ic_selection_checkbox_unselected)
                }
            } else {
                holder.selectedImageView.visibility = View.GONE
                holder.itemView.isActivated = false
                holder.iconRight.setOnClickListener(holder)
            }
        }

    }

    /**
     * Common click handling for both row types. Subclasses supply the checkbox view, the
     * right-hand icon and the bound entry. The entry is lateinit in both subclasses, so a click
     * before the first bind would throw.
     */
    abstract inner class BaseFileViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener, View.OnLongClickListener {

        abstract fun getSelectionIcon(): ImageView

        abstract fun getClickTarget(): View

        abstract val virtualFile: FileEntry

        /**
         * In selection mode, tapping anywhere on a state-0 row toggles it, and rows in other
         * states ignore the tap. The row's activated flag and checkbox follow the value
         * toggleSelection returns. The bus then gets a change event plus the new selectedCount.
         */
        override fun onClick(view: View) {
            // update the icon image accordingly
            if (selection.selectionMode) {
                if (virtualFile.state == 0) {
                    val isSelected = selection.toggleSelection(virtualFile)
                    itemView.isActivated = isSelected
                    if (isSelected) {
                        getSelectionIcon().visibility = View.VISIBLE
                        getSelectionIcon().setImageResource(R.drawable.ic_selection_checkbox_selected)
                        getClickTarget().setOnClickListener(null)
                    } else {
                        getSelectionIcon().visibility = View.VISIBLE
                        getSelectionIcon().setImageResource(R.drawable.ic_selection_checkbox_unselected)
                        getClickTarget().setOnClickListener(this)
                    }
                    ServiceGlobals.mainBus.post(SelectionChangedEvent())
                    ServiceGlobals.mainBus.post(SelectedItemsEvent(selection.selectedCount))
                }
            } else {
                // Outside selection mode the tag set in onBindViewHolder picks the action. Views
                // with any other tag do nothing.
                when (view.tag) {
                    0 -> ServiceGlobals.mainBus.post(OpenFileEvent(virtualFile))
                    1 -> ServiceGlobals.mainBus.post(FileMenuEvent(virtualFile))
                }
            }
        }

        /**
         * Always returns true, so the long press is consumed. Entries whose state is not 0 cannot
         * start or change a selection.
         */
        override fun onLongClick(view: View): Boolean {
            if (virtualFile.state != 0) {
                return true
            }
            if (selection.selectionMode) {
                onClick(view)
            } else {
                // Starting selection mode selects the pressed entry first. It then rebinds every
                // row through notifyDataSetChanged so they all show checkboxes and hide menu
                // icons.
                selection.selectionMode = true
                selection.toggleSelection(virtualFile)
                itemView.isActivated = true
                notifyDataSetChanged()

                ServiceGlobals.mainBus.post(ToggleSelectionModeEvent(true))
                ServiceGlobals.mainBus.post(SelectionChangedEvent())
            }
            return true
        }
    }

    /**
     * File rows also implement TransferProgress.Listener, so transfer updates restyle the row
     * directly without a rebind.
     */
    inner class FileViewHolder(view: View) : BaseFileViewHolder(view), TransferProgress.Listener {
        override fun getSelectionIcon(): ImageView {
            return selectedImageView
        }

        override fun getClickTarget(): View {
            return iconRight
        }

        val selectedImageView: ImageView = view.findViewById<ImageView>(R.id.selectedImageView)

        lateinit override var virtualFile: FileEntry

        val container: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.containerConstraintLayout)

        val fileTypeImageView: ImageView = view.findViewById<ImageView>(R.id.fileTypeImageView)

        val lockedImageView: ImageView = view.findViewById<ImageView>(R.id.lockedImageView)

        val fileStateImageView: ImageView = view.findViewById<ImageView>(R.id.fileStateImageView)

        val statesLayout: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.statesConstraintLayout)

        override val progressBar: ProgressBar = view.findViewById<ProgressBar>(R.id.progressBar)

        val progressBarImageView: ImageView = view.findViewById(R.id.progressBarImageView)

        val progressTextView: TextView = view.findViewById<TextView>(R.id.progressTextView)

        val fileNameTextView: TextView = view.findViewById<TextView>(R.id.fileNameTextView)

        val iconRight: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.iconRight)

        val fileSizeTextView: TextView = view.findViewById<TextView>(R.id.fileSizeTextView)

        val dateModifiedTextView: TextView = view.findViewById(R.id.dateModifiedTextView)

        val separatorLineView: View = view.findViewById(R.id.separatorLineView)

        val separatorView1: View = view.findViewById(R.id.separatorView1)

        init {
            view.setOnLongClickListener(this)
        }

        /**
         * Rounds down toward zero: at density 1.5, 6 dp gives 9 px, and 1 dp gives 1 px.
         */
        fun dpToPx(dp: Int, context: Context): Int =
            (dp * context.resources.displayMetrics.density).toInt()

        /**
         * Each call first switches the row into progress mode. The lock becomes INVISIBLE rather
         * than GONE so its space is kept, the size and separator are hidden, and the progress text
         * margin drops to 0. Image level 1 marks an upload, where download uses level 0.
         */
        override fun showUploadProgress(progress: Int, finished: Boolean) {
            statesLayout.visibility = View.VISIBLE
            lockedImageView.visibility = View.INVISIBLE
            fileStateImageView.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            progressBarImageView.visibility = View.VISIBLE
            progressTextView.visibility = View.VISIBLE
            fileSizeTextView.visibility = View.GONE
            var margin = progressTextView.layoutParams as MarginLayoutParams
            margin.rightMargin = dpToPx(0, context)
            progressTextView.layoutParams = margin
            separatorView1.visibility = View.GONE
            progressBarImageView.setImageLevel(1)
            // On finish, the row goes back to the idle layout and the states area is hidden. The
            // date is restored from lastWriteTime in place of the progress text.
            if (finished) {
                statesLayout.visibility = View.GONE
                progressBar.visibility = View.GONE
                progressBarImageView.visibility = View.GONE
                progressTextView.visibility = View.GONE
                separatorView1.visibility = View.VISIBLE
                fileSizeTextView.visibility = View.VISIBLE
                margin = progressTextView.layoutParams as MarginLayoutParams
                margin.rightMargin = dpToPx(6, context)
                progressTextView.layoutParams = margin
                itemView.isEnabled = true
                dateModifiedTextView.text = dateFormat.format(Date(virtualFile.lastWriteTime))
            } else {
                // For progress 42 the percentage text is "42%". The date line shows an uploading
                // size-of-size string that MediaFileManager builds from the percentage and
                // fileSize.
                progressBar.progress = progress
                progressTextView.text = "%d%%".format(progress)
                dateModifiedTextView.text = MediaFileManager.instance.formatProgress(context,
                    R.string.uploading_size_of_size, progress, virtualFile.fileSize)
            }
        }

        /**
         * Restores the idle layout like the finished branch above, but leaves statesLayout
         * visible.
         */
        override fun showUploadFinished() {
            progressBar.visibility = View.GONE
            progressBarImageView.visibility = View.GONE
            progressTextView.visibility = View.GONE
            separatorView1.visibility = View.VISIBLE
            fileSizeTextView.visibility = View.VISIBLE
            var margin = progressTextView.layoutParams as MarginLayoutParams
            margin.rightMargin = dpToPx(6, context)
            progressTextView.layoutParams = margin
            itemView.isEnabled = true
            dateModifiedTextView.text = dateFormat.format(Date(virtualFile.lastWriteTime))
        }

        /**
         * Same as showUploadProgress except for the download progress image level and the
         * downloading string.
         */
        override fun showDownloadProgress(progress: Int, finished: Boolean) {
            statesLayout.visibility = View.VISIBLE
            lockedImageView.visibility = View.INVISIBLE
            fileStateImageView.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            progressBarImageView.visibility = View.VISIBLE
            progressTextView.visibility = View.VISIBLE
            fileSizeTextView.visibility = View.GONE
            var margin = progressTextView.layoutParams as MarginLayoutParams
            margin.rightMargin = dpToPx(0, context)
            progressTextView.layoutParams = margin
            separatorView1.visibility = View.GONE
            progressBarImageView.setImageLevel(0)
            if (finished) {
                statesLayout.visibility = View.GONE
                progressBar.visibility = View.GONE
                progressBarImageView.visibility = View.GONE
                progressTextView.visibility = View.GONE
                separatorView1.visibility = View.VISIBLE
                fileSizeTextView.visibility = View.VISIBLE
                margin = progressTextView.layoutParams as MarginLayoutParams
                margin.rightMargin = dpToPx(6, context)
                progressTextView.layoutParams = margin
                itemView.isEnabled = true
                dateModifiedTextView.text = dateFormat.format(Date(virtualFile.lastWriteTime))
            } else {
                progressBar.progress = progress
                progressTextView.text = "%d%%".format(progress)
                dateModifiedTextView.text = MediaFileManager.instance.formatProgress(context,
                    R.string.downloading_size_of_size, progress, virtualFile.fileSize)
            }
        }

        override fun clearProgress() {}
    }

    /**
     * Folder rows do not register with TransferProgress, so they show no transfer progress.
     */
    inner class FolderViewHolder(view: View) : BaseFileViewHolder(view) {

        override fun getSelectionIcon(): ImageView {
            return selectedImageView
        }

        override fun getClickTarget(): View {
            return iconRight
        }

        val selectedImageView: ImageView = view.findViewById<ImageView>(R.id.selectedImageView)

        val container: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.containerConstraintLayout)

        lateinit override var virtualFile: FileEntry

        val fileNameTextView: TextView = view.findViewById<TextView>(R.id.fileNameTextView)

        val fileTypeImageView: ImageView = view.findViewById<ImageView>(R.id.fileTypeImageView)

        val folderStateImageView: ImageView = view.findViewById<ImageView>(R.id.folderStateImageView)

        val iconRight: ConstraintLayout = view.findViewById<ConstraintLayout>(R.id.iconRight)

        val separatorLineView: View = view.findViewById<View>(R.id.separatorLineView)

        init {
            view.setOnLongClickListener(this)
        }

    }

    /**
     * Selected files and folders are emptied only while in selection mode, and selectionMode
     * itself is left on. Every call still rebinds all rows and posts a change event with a count
     * of 0.
     */
    fun clearSelection() {
        if (selection.selectionMode) {
            selection.apply {
                selectedFiles.clear()
                selectedFolders.clear()
            }
        }
        notifyDataSetChanged()
        with(ServiceGlobals.mainBus) {
            post(SelectionChangedEvent())
            post(SelectedItemsEvent(0))
        }
    }
}
