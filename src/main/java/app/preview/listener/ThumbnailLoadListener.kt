package app.preview.listener

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.lang.ref.WeakReference

/**
 * Glide listener of a thumbnail cell: the spinner goes away when the load ends, and the image
 * view, hidden while loading, is shown once the picture is ready.
 */
class ThumbnailLoadListener(imageView: ImageView?, progressBar: ProgressBar?) : RequestListener<Uri, GlideDrawable> {
    private val imageViewRef: WeakReference<ImageView?> = WeakReference(imageView)
    private val progressBarRef: WeakReference<ProgressBar?> = WeakReference(progressBar)

    override fun onException(e: Exception?, model: Uri?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
        progressBarRef.get()?.visibility = View.GONE
        return false
    }

    override fun onResourceReady(resource: GlideDrawable?, model: Uri?, target: Target<GlideDrawable>?,
                                 isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
        progressBarRef.get()?.visibility = View.GONE
        imageViewRef.get()?.visibility = View.VISIBLE
        // false lets Glide put the resource into the view.
        return false
    }
}
