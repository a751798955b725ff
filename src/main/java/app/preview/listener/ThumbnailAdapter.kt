/*
 * Shows the rows of a file cursor as square cells in a RecyclerView grid. Each cell has a name, a
 * lock badge, a state badge, a photo thumbnail or a type icon, and optional transfer progress.
 * onBindViewHolder reads a FileEntry from the cursor through FileStore2 and picks a rounded
 * background from the item's place in the grid. It then sets the badges and loads an image, with
 * Glide for downloaded pictures and otherwise through ThumbnailLoader. The adapter and its inner
 * ViewHolder share one FileSelection: taps and long presses change it and post events on
 * ServiceGlobals.mainBus, and every bind reads it to draw checkboxes.
 */
package app.preview.listener

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.base.ui.FileSelection
import app.events.SelectionChangedEvent
import app.events.FileMenuEvent
import app.events.OpenFileEvent
import app.events.SelectedItemsEvent
import app.events.ToggleSelectionModeEvent
import app.events.dispatch.MediaFileManager
import app.filedb.FileStore2
import app.model.sync.FileEntry
import resources.ResourceCompatUtils
import app.ui.CursorRecyclerAdapter
import app.ui.ThumbnailLoader
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.google.android.material.imageview.ShapeableImageView
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.procloud.R

/**
 * Constructor values are read at bind or create time. thumbnailSize sizes new cells and Glide
 * requests, columnCount drives the corner backgrounds, and showDownloadState, when true,
 * suppresses some state badges. A change to one of these vars reaches only rows bound afterwards,
 * so the caller must rebind, for example with notifyDataSetChanged, to apply it everywhere.
 */
class ThumbnailAdapter(
    val context: Context,
    var thumbnailSize: Int,
    var columnCount: Int,
    selection: FileSelection?,
    var showDownloadState: Boolean
) : CursorRecyclerAdapter<RecyclerView.ViewHolder>() {

    /**
     * Public and nullable, but the init block below fills it, and every later use goes through !!,
     * so it must not be set back to null while rows are shown. The constructor argument of the
     * same name is only read by that init block.
     */
    var selection: FileSelection? = null

    init {
        // Falls back to an empty FileSelection, so a caller that passes null still gets working
        // selection.
        this.selection = selection ?: FileSelection()
    }

    /**
     * A missing cursor counts as an empty list, so RecyclerView binds no rows until a cursor is
     * set.
     */
    override fun getItemCount(): Int {
        val cursor : Cursor? = this.cursor
        return if(cursor != null) cursor.count else 0
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Returns early and leaves the row untouched when no cursor is attached. Otherwise the
        // cursor is moved to this row before FileStore2 reads the entry from it.
        val cursor : Cursor = this.cursor ?: return
        cursor.moveToPosition(position)
        val virtualFile = FileStore2.instance.readItem(cursor)
        val holder = viewHolder as ViewHolder

        // columnCount must be at least 1. Several branches below compute position % numColumns,
        // which throws ArithmeticException on zero once the earlier conditions fall through.
        val numColumns = this.columnCount
        val countItems = cursor.count
        val maxIndex = countItems - 1

        // Round the corners of the items that lie on the edges of the grid
        if (countItems == 1) {
            // Branches are tested in order and the first match wins. A lone item gets a fully
            // rounded section; for any other count each test looks at the item's cell in a
            // row-major grid of numColumns columns.
            holder.secondaryHolder.setBackground(
                ResourceCompatUtils.getDrawable(
                    context,
                    R.drawable.rounded_white_section
                )
            )
        } else {
            // With a single row (count <= columns) the first cell is rounded on the left. With
            // more rows the next branch rounds it only at the top left.
            if (position == 0 && countItems <= numColumns) {
                holder.secondaryHolder.setBackground(
                    ResourceCompatUtils.getDrawable(
                        context,
                        R.drawable.rounded_left_white_view
                    )
                )
            } else if (position == 0 && countItems > numColumns) {
                holder.secondaryHolder.setBackground(
                    ResourceCompatUtils.getDrawable(
                        context,
                        R.drawable.rounded_top_left_white_view
                    )
                )
            } else if (position < numColumns - 1 && position % numColumns != 0 && (maxIndex - numColumns) + 1 < 0 && position == maxIndex) {
                holder.secondaryHolder.setBackground(
                    ResourceCompatUtils.getDrawable(
                        context,
                        R.drawable.rounded_right_white_view
                    )
                )
            } else if (position == numColumns - 1 && position != maxIndex) {
                holder.secondaryHolder.setBackground(
                    ResourceCompatUtils.getDrawable(
                        context,
                        R.drawable.rounded_top_right_white_view
                    )
                )
            } else if (position == numColumns - 1 && numColumns == countItems) {
                holder.secondaryHolder.setBackground(
                    ResourceCompatUtils.getDrawable(
                        context,
                        R.drawable.rounded_right_white_view
                    )
                )
            } else if (position % numColumns == numColumns - 1 && maxIndex - position < numColumns) {
                holder.secondaryHolder.setBackground(
                    ResourceCompatUtils.getDrawable(
                        context,
                        R.drawable.rounded_bottom_right_white_view
                    )
                )
            } else if (position % numColumns == 0 && position == maxIndex) {
                holder.secondaryHolder.setBackground(
                    ResourceCompatUtils.getDrawable(
                        context,
                        R.drawable.rounded_bottom_view
                    )
                )
            } else if (position % numColumns == 0 && position == maxIndex - numColumns + 1) {
                holder.secondaryHolder.setBackground(
                    ResourceCompatUtils.getDrawable(
                        context,
                        R.drawable.rounded_bottom_left_white_view
                    )
                )
            } else {
                // Any other last item, such as the middle cell ending a partial last row, is
                // rounded bottom right. Every interior cell gets plain white.
                if (position == maxIndex) {
                    holder.secondaryHolder.setBackground(
                        ResourceCompatUtils.getDrawable(
                            context,
                            R.drawable.rounded_bottom_right_white_view
                        )
                    )
                } else {
                    holder.secondaryHolder.setBackground(
                        ResourceCompatUtils.getDrawable(
                            context,
                            R.color.white
                        )
                    )
                }
            }
        }
        // The holder keeps the entry so that its click handlers act on the file drawn in the cell,
        // not on the cursor's current row. The tags 0 and 1 are how onClick tells a tap on the
        // cell from a tap on iconRight.
        holder.virtualFile = virtualFile
        holder.fileNameTextView.setText(virtualFile.getPublicName())
        holder.itemView.setTag(0)
        holder.itemView.setOnClickListener(holder)
        holder.iconRight.setTag(1)
        // In selection mode the right icon is hidden and loses its listener, the cell is
        // activated, and the checkbox mirrors selection.isSelected. Outside selection mode the
        // checkbox is gone and the icon gets the holder as its click listener.
        holder.iconRight.setVisibility(if (selection!!.selectionMode) View.INVISIBLE else View.VISIBLE)

        if (selection!!.selectionMode) {
            holder.checkboxImageView.setVisibility(View.VISIBLE)
            holder.iconRight.setOnClickListener(null)
            holder.itemView.setActivated(true)
            if (selection!!.isSelected(holder.virtualFile)) {
                holder.checkboxImageView.setImageResource(R.drawable.ic_selection_checkbox_selected)
            } else {
                holder.checkboxImageView.setImageResource(R.drawable.ic_selection_checkbox_unselected)
            }
        } else {
            holder.checkboxImageView.setVisibility(View.GONE)
            holder.itemView.setActivated(false)
            holder.iconRight.setOnClickListener(holder)
        }

        // isSymlink is just getState() != 0. onClick and onLongClick also test the same state and
        // leave such entries out of selection.
        var isSymlink = virtualFile.getState() != 0

        // The lock badge is set first because every margin block below reads its visibility. The
        // state badge and the progress bar get a 0dp left margin when there is no lock and 4dp
        // when there is one.
        if (virtualFile.isLocked()) {
            holder.lockedImageView.setVisibility(View.VISIBLE)
            holder.lockedImageView.setImageLevel(0)
        } else {
            holder.lockedImageView.setVisibility(View.GONE)
        }

        // For a synced entry, a folder or a downloaded file shows state level 2. When
        // showDownloadState is false, the block after this one switches any synced entry that is
        // not downloaded to level 4.
        if (virtualFile.getSync()) {
            if (!virtualFile.isFile()) {
                holder.fileStateImageView.setVisibility(View.VISIBLE)
                holder.fileStateImageView.setImageLevel(2)
                if (holder.lockedImageView.getVisibility() == View.GONE) {
                    var params =
                        holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(0, context)
                    holder.fileStateImageView.setLayoutParams(params)
                    params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(0, context)
                    holder.progressBar.setLayoutParams(params)
                } else {
                    var params =
                        holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(4, context)
                    holder.fileStateImageView.setLayoutParams(params)
                    params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(4, context)
                    holder.progressBar.setLayoutParams(params)
                }
            } else {
                if (virtualFile.getDownloaded() && virtualFile.isFile()) {
                    holder.fileStateImageView.setVisibility(View.VISIBLE)
                    holder.fileStateImageView.setImageLevel(2)
                    if (holder.lockedImageView.getVisibility() == View.GONE) {
                        var params =
                            holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                        params.leftMargin = dpToPx(0, context)
                        holder.fileStateImageView.setLayoutParams(params)
                        params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                        params.leftMargin = dpToPx(0, context)
                        holder.progressBar.setLayoutParams(params)
                    } else {
                        var params =
                            holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                        params.leftMargin = dpToPx(4, context)
                        holder.fileStateImageView.setLayoutParams(params)
                        params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                        params.leftMargin = dpToPx(4, context)
                        holder.progressBar.setLayoutParams(params)
                    }
                }
            }
            // Runs after the branch above, so for a synced entry that is not downloaded, level 4
            // replaces whatever level was set there, including level 2 for a folder.
            if (!this.showDownloadState) {
                if (!virtualFile.getDownloaded()) {
                    holder.fileStateImageView.setVisibility(View.VISIBLE)
                    holder.fileStateImageView.setImageLevel(4)
                    if (holder.lockedImageView.getVisibility() == View.GONE) {
                        var params =
                            holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                        params.leftMargin = dpToPx(0, context)
                        holder.fileStateImageView.setLayoutParams(params)
                        params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                        params.leftMargin = dpToPx(0, context)
                        holder.progressBar.setLayoutParams(params)
                    } else {
                        var params =
                            holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                        params.leftMargin = dpToPx(4, context)
                        holder.fileStateImageView.setLayoutParams(params)
                        params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                        params.leftMargin = dpToPx(4, context)
                        holder.progressBar.setLayoutParams(params)
                    }
                }
            }
        } else {
            // Unsynced entries: a downloaded one shows level 1. Otherwise, with showDownloadState
            // false and a nonzero state, it shows level 3. An entry with state 0 that is not
            // downloaded shows no badge.
            if (virtualFile.getDownloaded()) {
                holder.fileStateImageView.setVisibility(View.VISIBLE)
                holder.fileStateImageView.setImageLevel(1)
                if (holder.lockedImageView.getVisibility() == View.GONE) {
                    var params =
                        holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(0, context)
                    holder.fileStateImageView.setLayoutParams(params)
                    params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(0, context)
                    holder.progressBar.setLayoutParams(params)
                } else {
                    var params =
                        holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(4, context)
                    holder.fileStateImageView.setLayoutParams(params)
                    params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(4, context)
                    holder.progressBar.setLayoutParams(params)
                }
            } else if (!this.showDownloadState && isSymlink) {
                holder.fileStateImageView.setVisibility(View.VISIBLE)
                holder.fileStateImageView.setImageLevel(3)
                if (holder.lockedImageView.getVisibility() == View.GONE) {
                    var params =
                        holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(0, context)
                    holder.fileStateImageView.setLayoutParams(params)
                    params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(0, context)
                    holder.progressBar.setLayoutParams(params)
                } else {
                    var params =
                        holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(4, context)
                    holder.fileStateImageView.setLayoutParams(params)
                    params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(4, context)
                    holder.progressBar.setLayoutParams(params)
                }
            } else if (!isSymlink) {
                holder.fileStateImageView.setVisibility(View.GONE)
            }
            // The four transfer progress views are hidden here for unsynced entries only; the
            // synced branch above does not set them.
            holder.animationView.setVisibility(View.GONE)
            holder.progressBar.setVisibility(View.GONE)
            holder.progressTextView.setVisibility(View.GONE)
            holder.progressBarImageView.setVisibility(View.GONE)
        }
        // Matching is exact and case-sensitive against this lowercase list, and a null suffix
        // counts as unsupported. Unsupported entries get a type icon instead of a photo.
        val suffix = virtualFile.getFileTypeSuffix()
        var supportedSuffix = false
        if (suffix != null) {
            val fileTypes = arrayOf("jpg", "png", "gif", "jpeg", "bmp", "webp")
            supportedSuffix = fileTypes.contains(suffix)
        }
        if (supportedSuffix) {
            holder.fileTypeImageView.setVisibility(View.GONE)
            holder.photoImageView.setVisibility(View.VISIBLE)
            // A downloaded image is loaded by Glide from a provider URI. The path under
            // stableFilesUri is the share id, parent id, internal name and public name, appended
            // in that order.
            if (virtualFile.getDownloaded()) {
                holder.animationView.setVisibility(View.GONE)
                holder.progressBar.setVisibility(View.GONE)
                holder.progressTextView.setVisibility(View.GONE)
                holder.progressBarImageView.setVisibility(View.GONE)
                holder.thumbnailImageView.setVisibility(View.GONE)
                val builder = ProviderContract.FilesUris.stableFilesUri.buildUpon()
                val filesUri = builder.appendPath(virtualFile.getShareId())
                    .appendPath(virtualFile.getParentId()).appendPath(virtualFile.getInternalName())
                    .appendPath(virtualFile.getPublicName()).build()
                val request = Glide.with(context).load(filesUri)
                // The last-write time becomes part of Glide's cache key, so a changed file gets a
                // new thumbnail instead of the cached one. override decodes the image to a
                // thumbnailSize square.
                request.signature(StringSignature(virtualFile.getLastWriteTime().toString()))
                request.override(this.thumbnailSize, this.thumbnailSize)
                request.dontAnimate()
                // The listener is given the thumbnail view, which was hidden just above, together
                // with the progress bar.
                request.listener(ThumbnailLoadListener(holder.thumbnailImageView, holder.progressBar))
                request.into(holder.thumbnailImageView)
            } else {
                // Not downloaded yet: the progress views are shown and the margins are set for the
                // lock state. ThumbnailLoader.bind then gets the holder as its Target. The !!
                // throws if the entry has no internal name.
                holder.animationView.setVisibility(View.VISIBLE)
                holder.progressBar.setVisibility(View.VISIBLE)
                holder.progressTextView.setVisibility(View.VISIBLE)
                holder.progressBarImageView.setVisibility(View.VISIBLE)
                holder.thumbnailImageView.setVisibility(View.GONE)
                if (holder.lockedImageView.getVisibility() == View.GONE) {
                    var params =
                        holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(0, context)
                    holder.fileStateImageView.setLayoutParams(params)
                    params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(0, context)
                    holder.progressBar.setLayoutParams(params)
                } else {
                    var params =
                        holder.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(4, context)
                    holder.fileStateImageView.setLayoutParams(params)
                    params = holder.progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                    params.leftMargin = dpToPx(4, context)
                    holder.progressBar.setLayoutParams(params)
                }
                ThumbnailLoader.bind(virtualFile.getInternalName()!!, holder)
            }
        } else {
            // A non-image entry shows a type icon. A file's icon comes from MediaFileManager by
            // public name, which also uses !!. A folder's icon depends on whether FileStore2
            // reports a local copy.
            holder.fileTypeImageView.setVisibility(View.VISIBLE)
            holder.photoImageView.setVisibility(View.GONE)
            if (virtualFile.isFile()) {
                holder.fileTypeImageView.setImageResource(
                    MediaFileManager.instance.getIconRes(
                        virtualFile.getPublicName()!!
                    )
                )
            } else {
                if (FileStore2.instance.hasLocalCopy(context, virtualFile)) {
                    holder.fileTypeImageView.setImageResource(R.drawable.ic_subshare_folder_item)
                } else {
                    holder.fileTypeImageView.setImageResource(R.drawable.ic_folder_item)
                }
            }
            holder.animationView.setVisibility(View.GONE)
            holder.thumbnailImageView.setVisibility(View.GONE)
            // These rows are also bound to ThumbnailLoader, with the same holder as Target, after
            // the animation and thumbnail views are hidden.
            ThumbnailLoader.bind(virtualFile.getInternalName()!!, holder)
        }
    }

    /**
     * Each cell is sized thumbnailSize by thumbnailSize when it is created. A later change to
     * thumbnailSize reaches only new holders, while Glide requests read it on every bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.getContext())
        val view = layoutInflater.inflate(R.layout.thumbnail_item, parent, false)
        return ViewHolder(view, this.thumbnailSize, this.thumbnailSize)
    }

    /**
     * Empties both selected sets only while selection mode is on, but always rebinds every row and
     * posts a selection change plus a count of 0. It does not leave selection mode, so if the mode
     * was on, rows still draw unchecked checkboxes afterwards.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun clearSelection() {
        val selection = this.selection
        if (selection != null && selection.selectionMode) {
            selection.selectedFiles.clear()
            selection.selectedFolders.clear()
        }
        notifyDataSetChanged()
        ServiceGlobals.mainBus.post(SelectionChangedEvent())
        ServiceGlobals.mainBus.post(SelectedItemsEvent(0))
    }

    /**
     * Truncates rather than rounds: 4dp at density 2.625 is 10.5px, which gives 10. 0dp is always
     * 0.
     */
    fun dpToPx(dp: Int, context: Context): Int {
        val density = context.getResources().getDisplayMetrics().density
        return (dp.toFloat() * density).toInt()
    }

    /**
     * Holds the views of one cell and handles its taps and long presses through the adapter's
     * shared selection. It is also this row's ThumbnailLoader.Target, so reported transfer
     * progress is drawn straight into these views.
     */
    inner class ViewHolder(
        itemView: View,
        width: Int,
        height: Int
    ) : RecyclerView.ViewHolder(itemView),
        ThumbnailLoader.Target,
        View.OnClickListener,
        View.OnLongClickListener {
        /**
         * Assigned in onBindViewHolder. Reading it before the first bind throws
         * UninitializedPropertyAccessException.
         */
        lateinit var virtualFile: FileEntry
        var secondaryHolder: ConstraintLayout = itemView.findViewById(R.id.secondaryHolder)
        var thumbnailImageView: ShapeableImageView = itemView.findViewById(R.id.thumbnailImageView)
        var fileTypeImageView: ImageView = itemView.findViewById(R.id.fileTypeImageView)
        var checkboxImageView: ImageView = itemView.findViewById(R.id.checkboxImageView)
        var iconRight: ConstraintLayout = itemView.findViewById(R.id.iconRight)
        var fileNameTextView: TextView = itemView.findViewById(R.id.fileNameTextView)
        var photoImageView: ImageView = itemView.findViewById(R.id.photoImageView)
        var lockedImageView: ImageView = itemView.findViewById(R.id.lockedImageView)
        var fileStateImageView: ImageView = itemView.findViewById(R.id.fileStateImageView)
        @JvmField
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val animationView: LottieAnimationView = itemView.findViewById(R.id.animationView)
        var progressBarImageView: ImageView = itemView.findViewById(R.id.progressBarImageView)
        var progressTextView: TextView = itemView.findViewById(R.id.progressTextView)

        init {
            itemView.setOnLongClickListener(this)
            // Fixes the cell at width by height pixels; onCreateViewHolder passes thumbnailSize
            // for both.
            itemView.setLayoutParams(AbsListView.LayoutParams(width, height))
        }

        override fun getProgressBar(): ProgressBar {
            return this.progressBar
        }

        /**
         * The lock badge is hidden before the margin check, so the state badge and the progress
         * bar are laid out with the 0dp margin. Level 1 on progressBarImageView is what this
         * download path sets, while updateUploadProgress sets level 0.
         */
        override fun updateDownloadProgress(progress: Int, finished: Boolean) {
            this.lockedImageView.setVisibility(View.GONE)
            this.progressBar.setVisibility(View.VISIBLE)
            this.progressTextView.setVisibility(View.VISIBLE)
            this.progressBarImageView.setVisibility(View.VISIBLE)
            this.progressBarImageView.setImageLevel(1)
            if (this.lockedImageView.getVisibility() == View.GONE) {
                var params =
                    this.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                params.leftMargin = dpToPx(0, this@ThumbnailAdapter.context)
                fileStateImageView.setLayoutParams(params)
                params = progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                params.leftMargin = dpToPx(0, this@ThumbnailAdapter.context)
                progressBar.setLayoutParams(params)
            } else {
                var params =
                    this.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                params.leftMargin = dpToPx(4, this@ThumbnailAdapter.context)
                fileStateImageView.setLayoutParams(params)
                params = progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                params.leftMargin = dpToPx(4, this@ThumbnailAdapter.context)
                progressBar.setLayoutParams(params)
            }
            // A finished transfer hides all four progress views and re-enables the cell. Otherwise
            // the value goes to the bar and to the label, so a progress of 42 shows as "42%".
            if (finished) {
                animationView.visibility = View.GONE
                progressBar.visibility = View.GONE
                progressTextView.visibility = View.GONE
                progressBarImageView.visibility = View.GONE
                itemView.isEnabled = true
            } else {
                progressBar.setProgress(progress)
                progressTextView.text = String.format("%d%%", progress)
            }
        }

        /**
         * Hides the same views as a finished transfer and re-enables the cell. It does not change
         * the bar's value or the lock badge.
         */
        override fun resetProgress() {
            animationView.visibility = View.GONE
            progressBar.visibility = View.GONE
            progressTextView.visibility = View.GONE
            progressBarImageView.visibility = View.GONE
            itemView.isEnabled = true
        }

        /**
         * Works like updateDownloadProgress except that progressBarImageView gets level 0. The
         * lock badge hidden here stays hidden until the row is bound again.
         */
        override fun updateUploadProgress(progress: Int, finished: Boolean) {
            this.lockedImageView.setVisibility(View.GONE)
            this.progressBar.setVisibility(View.VISIBLE)
            this.progressTextView.setVisibility(View.VISIBLE)
            this.progressBarImageView.setVisibility(View.VISIBLE)
            this.progressBarImageView.setImageLevel(0)
            if (this.lockedImageView.getVisibility() == View.GONE) {
                var params =
                    this.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                params.leftMargin = dpToPx(0, this@ThumbnailAdapter.context)
                fileStateImageView.setLayoutParams(params)
                params = progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                params.leftMargin = dpToPx(0, this@ThumbnailAdapter.context)
                progressBar.setLayoutParams(params)
            } else {
                var params =
                    this.fileStateImageView.getLayoutParams() as ViewGroup.MarginLayoutParams
                params.leftMargin = dpToPx(4, this@ThumbnailAdapter.context)
                fileStateImageView.setLayoutParams(params)
                params = progressBar.getLayoutParams() as ViewGroup.MarginLayoutParams
                params.leftMargin = dpToPx(4, this@ThumbnailAdapter.context)
                progressBar.setLayoutParams(params)
            }
            if (finished) {
                animationView.visibility = View.GONE
                progressBar.visibility = View.GONE
                progressTextView.visibility = View.GONE
                progressBarImageView.visibility = View.GONE
                itemView.isEnabled = true
            } else {
                progressBar.setProgress(progress)
                progressTextView.text = String.format("%d%%", progress)
            }
        }

        override fun onViewRecycled() {
        }

        override fun onClick(v: View) {
            // In selection mode only entries with state 0 toggle, and other entries ignore the
            // tap. toggleSelection returns the new selected state, which sets the activated flag,
            // the checkbox image and the iconRight listener.
            if (selection!!.selectionMode) {
                if (virtualFile.getState() == 0) {
                    val selected = selection!!.toggleSelection(virtualFile)
                    this.itemView.setActivated(selected)
                    if (selected) {
                        checkboxImageView.visibility = View.VISIBLE
                        checkboxImageView.setImageResource(R.drawable.ic_selection_checkbox_selected)
                        iconRight.setOnClickListener(null)
                    } else {
                        checkboxImageView.visibility = View.VISIBLE
                        checkboxImageView.setImageResource(R.drawable.ic_selection_checkbox_unselected)
                        iconRight.setOnClickListener(this)
                    }
                    // SelectionChangedEvent is posted before the new count, so a receiver that
                    // clears its state on the first event then gets the current total.
                    ServiceGlobals.mainBus.post(SelectionChangedEvent())
                    ServiceGlobals.mainBus
                        .post(SelectedItemsEvent(selection!!.selectedCount))
                }
            } else {
                // Outside selection mode the view's tag picks the action: 0, the cell, opens the
                // file and 1, iconRight, opens its menu. A view with any other tag does nothing.
                if (v.getTag() is Int && v.getTag() as Int == 0) {
                    ServiceGlobals.mainBus.post(OpenFileEvent(virtualFile))
                } else if (v.getTag() is Int && v.getTag() as Int == 1) {
                    ServiceGlobals.mainBus.post(FileMenuEvent(virtualFile))
                }
            }
        }

        override fun onLongClick(v: View): Boolean {
            // Entries with a nonzero state take the press with no effect. Returning true on every
            // path consumes the long press, so no ordinary click follows it.
            if (virtualFile.getState() != 0) {
                return true
            }
            if (selection!!.selectionMode) {
                onClick(v)
            } else {
                // Entering selection mode selects the pressed entry first. Then every row is
                // rebound so all cells show checkboxes, and the change is posted along with
                // ToggleSelectionModeEvent(true).
                selection!!.setSelectionMode(true)
                selection!!.toggleSelection(virtualFile)
                this.itemView.setActivated(true)
                notifyDataSetChanged()
                ServiceGlobals.mainBus.post(SelectionChangedEvent())
                ServiceGlobals.mainBus.post(ToggleSelectionModeEvent(true))
            }
            return true
        }
    }
}
