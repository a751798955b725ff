/*
 * Fills a RecyclerView grid with square thumbnails of FileEntry items. Each bind builds a provider
 * URI from the entry's share id, parent id, internal name and public name. Glide then loads that
 * URI at a fixed size, keyed by the last write time so that a changed file gets a fresh image.
 * items and selectedInternalName are public fields, and the adapter calls no notify method itself,
 * so whoever changes them must refresh it. The entry whose internal name matches the selection
 * gets a highlighted border.
 */
package app.preview

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.model.sync.FileEntry
import app.preview.listener.PreviewListener
import app.preview.listener.ThumbnailLoadListener
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.fenrilix.clouddrive.provider.ProviderContract
import com.fenrilix.procloud.R

class ThumbnailAdapter(private val context: Context, private val thumbnailDimensionPx: Int,
                       @JvmField val clickListener: PreviewListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Same value as the height, so every cell is square.
     */
    private val thumbnailWidth = thumbnailDimensionPx
    @JvmField
    var items: List<FileEntry>? = null
    @JvmField
    var selectedInternalName: String? = null

    override fun getItemCount(): Int {
        // A null list shows an empty grid.
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever creates ThumbnailHolder, so the cast always matches.
        val thumbnailHolder = holder as ThumbnailHolder
        // A position outside the list returns early, leaving the holder's previous image and
        // border in place.
        val fileEntry = try {
            items?.get(position)
        } catch (ex: IndexOutOfBoundsException) {
            null
        } ?: return

        // Before each load the image is hidden and the spinner shown, so a recycled cell does not
        // keep showing the previous file's thumbnail.
        thumbnailHolder.thumbnail.visibility = View.GONE
        thumbnailHolder.loadingProgress.visibility = View.VISIBLE

        val shareId = fileEntry.shareId
        val parentId = fileEntry.parentId

        // The path order is share, parent, internal name, public name, for example
        // .../s1/p9/a1b2/photo.jpg.
        val filesUri: Uri = ProviderContract.FilesUris.stableFilesUri.buildUpon()
            .appendPath(shareId)
            .appendPath(parentId)
            .appendPath(fileEntry.internalName)
            .appendPath(fileEntry.publicName)
            .build()


        val builder = Glide.with(context).load(filesUri)
        // Glide's cache key includes this signature, so a new lastWriteTime makes Glide load the
        // file again instead of reusing the cached image.
        builder.signature(StringSignature(fileEntry.lastWriteTime.toString()))
        // Decodes to the cell size, width first and height second.
        builder.override(thumbnailWidth, thumbnailDimensionPx)
        builder.dontAnimate()
        // The listener gets both views and is set before into() starts the load into the thumbnail.
        builder.listener(ThumbnailLoadListener(thumbnailHolder.thumbnail, thumbnailHolder.loadingProgress))
        builder.into(thumbnailHolder.thumbnail)

        // A null or empty selection highlights nothing. Every bind sets one of the two borders, so
        // a recycled cell drops any old highlight.
        if (!TextUtils.isEmpty(selectedInternalName) && selectedInternalName == fileEntry.internalName) {
            thumbnailHolder.holderLayout.setBackgroundResource(R.drawable.grid_item_border_selected)
        } else {
            thumbnailHolder.holderLayout.setBackgroundResource(R.drawable.grid_item_border)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item_thumbnails, parent, false)
        return ThumbnailHolder(view, thumbnailWidth, thumbnailDimensionPx)
    }

    inner class ThumbnailHolder(itemView: View, width: Int, height: Int) : RecyclerView.ViewHolder(itemView) {

        val thumbnail: ImageView = itemView.findViewById<View>(R.id.thumbnailIV) as ImageView
        val loadingProgress: ProgressBar = itemView.findViewById<View>(R.id.progressBar) as ProgressBar
        val holderLayout: View = itemView.findViewById(R.id.holderRL)

        init {
            // The download progress bar and its text are hidden for every cell; only the loading
            // spinner is used.
            val progressView = itemView.findViewById<View>(R.id.donwloadProgressbar)
            progressView.visibility = View.GONE
            val textView = itemView.findViewById<View>(R.id.progressTV)
            textView.visibility = View.GONE

            // Replaces the inflated layout params with a fixed width by height, matching the size
            // Glide decodes to.
            itemView.layoutParams = AbsListView.LayoutParams(width, height)
            itemView.setOnClickListener(ClickHandler(this@ThumbnailAdapter, this))
        }
    }

}
