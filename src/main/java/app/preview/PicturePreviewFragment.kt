/*
 * Shows an image from a content URI through Glide and hides a progress bar when the load ends.
 * onCreate reads the URI and last-write time from the arguments. onCreateView then builds a
 * request keyed by that time, attaches TouchHandler and loads into the ImageView. onComplete runs
 * the same request again with the current time as its key, which forces a reload.
 * ImageLoadListener holds the progress bar and the host callbacks weakly and reports
 * onRenderStarted once the image is ready. The hosting context must implement PdfViewCallbacks.
 */
package app.preview

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import app.imaging.ContextTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.StringSignature
import com.fenrilix.procloud.R
import java.lang.ref.WeakReference

class PicturePreviewFragment : Fragment(), PreviewCallback {

    @JvmField
    var listener: PdfViewCallbacks? = null

    private var imageUri: Uri? = null
    private var lastModified: Long? = null
    private var imageView: ImageView? = null
    private var progressBar: ProgressBar? = null

    companion object {
        @JvmField
        val IMAGE_EXTENSIONS = arrayOf("JPG", "JPEG", "GIF", "PNG", "BMP", "WEBP")
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)

        try {
            // A host without PdfViewCallbacks fails this cast and is rethrown with a message
            // naming the host.
            listener = activity as PdfViewCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement PreviewFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            imageUri = Uri.parse(requireArguments().getString("EXTRAS_FILE_URI"))
            // A missing write time (the -1 default) becomes the current time. The value passed to
            // the signature is then never the fixed placeholder -1.
            lastModified = when (val lastWriteTime = requireArguments().getLong("EXTRAS_FILE_LAST_WRITE_TIME", -1)) {
                -1L -> System.currentTimeMillis()
                else -> lastWriteTime
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_picture_preview, container, false)

        imageView = view.findViewById<View>(R.id.imageView) as ImageView
        progressBar = view.findViewById<View>(R.id.progressbar) as ProgressBar
        imageView!!.setOnTouchListener(TouchHandler(this))

        // Each builder call changes the same request, and into() starts the load, so it has to
        // come last.
        val request = Glide.with(requireContext()).load(imageUri)
        // Relies on onCreate having set lastModified. If it is still null, the !! throws here.
        request.signature(StringSignature(lastModified!!.toString()))
        // Memory caching stays enabled; a different signature still gets its own cache entry.
        request.skipMemoryCache(false)
        request.transform(ContextTransformation(requireContext()))
        // Each load gets a new listener bound to the current progress bar and host.
        request.listener(ImageLoadListener(progressBar, listener))
        request.into(imageView)

        return view
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onComplete() {
        // A fresh timestamp makes the signature string differ from the previous load's, so
        // the same URI is requested again.
        lastModified = System.currentTimeMillis()

        // requireContext throws if onComplete is called after the fragment has been detached.
        val request = Glide.with(requireContext()).load(imageUri)
        request.signature(StringSignature(lastModified!!.toString()))
        request.skipMemoryCache(false)
        request.transform(ContextTransformation(requireContext()))
        request.listener(ImageLoadListener(progressBar, listener))
        request.into(imageView)
    }

    class ImageLoadListener(bar: ProgressBar?, listener: PdfViewCallbacks?) : RequestListener<Uri, GlideDrawable> {
        /**
         * Weak references mean the listener by itself keeps neither the progress bar nor the host
         * reachable while a load is pending.
         */
        private val progressBarRef: WeakReference<ProgressBar?> = WeakReference(bar)
        private val listenerRef: WeakReference<PdfViewCallbacks?> = WeakReference(listener)

        override fun onException(e: Exception?, model: Uri?, target: Target<GlideDrawable>?, firstResource: Boolean): Boolean {
            progressBarRef.get()?.visibility = View.GONE

            // Returning false leaves the failure to Glide's default handling of the target.
            return false
        }

        override fun onResourceReady(resource: GlideDrawable?, model: Uri?, target: Target<GlideDrawable>?, fromMemoryCache: Boolean, firstResource: Boolean): Boolean {
            progressBarRef.get()?.visibility = View.GONE

            // Only a successful load reports onRenderStarted; a failure just hides the progress
            // bar.
            listenerRef.get()?.onRenderStarted()

            return false
        }
    }
}
