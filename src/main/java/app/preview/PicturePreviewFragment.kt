package app.preview

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.n_2
import app.imaging.ContextTransformation
import com.fenrilix.procloud.R
import java.lang.ref.WeakReference

/**
 * Shows a single image, reloading it when onComplete is called.
 */
class PicturePreviewFragment : n_2(), PreviewCallback {

    private var listener: PdfViewCallbacks? = null

    private var imageUri: Uri? = null
    private var lastModified: Long? = null
    private var imageView: ImageView? = null
    private var progressBar: ProgressBar? = null

    companion object {
        val IMAGE_EXTENSIONS = arrayOf("JPG", "JPEG", "GIF", "PNG", "BMP", "WEBP")
    }

    override fun T(activity: Context) {
        super.T(activity)

        try {
            listener = activity as PdfViewCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement PreviewFragmentListener")
        }
    }

    override fun U(savedInstanceState: Bundle?) {
        super.U(savedInstanceState)

        if (i != null) {
            imageUri = Uri.parse(o0().getString("EXTRAS_FILE_URI"))
            // A missing write time (the -1 default) becomes the current time. The value passed to
            // w2.b_2 is then never the fixed placeholder -1.
            lastModified = when (val lastWriteTime = o0().getLong("EXTRAS_FILE_LAST_WRITE_TIME", -1)) {
                -1L -> System.currentTimeMillis()
                else -> lastWriteTime
            }
        }
    }

    override fun V(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_picture_preview, container, false)

        imageView = view.findViewById<View>(R.id.imageView) as ImageView
        progressBar = view.findViewById<View>(R.id.progressbar) as ProgressBar
        imageView!!.setOnTouchListener(TouchHandler(this))

        val request = w1.e_2.e(r()).d(imageUri)
        // Relies on U having set lastModified. If it is still null, the !! throws here.
        request.l(w2.b_2(lastModified!!.toString()))
        request.t = 1
        request.h(ContextTransformation(r()))
        request.m = ImageLoadListener(progressBar, listener)
        request.j(imageView)

        return view
    }

    override fun Z() {
        listener = null
        super.Z()
    }

    override fun onComplete() {
        // A fresh timestamp makes the string given to w2.b_2 differ from the previous load's, so
        // the same URI is requested again.
        lastModified = System.currentTimeMillis()

        val request = w1.e_2.e(r()).d(imageUri)
        request.l(w2.b_2(lastModified!!.toString()))
        request.t = 1
        request.h(ContextTransformation(r()))
        request.m = ImageLoadListener(progressBar, listener)
        request.j(imageView)
    }

    /**
     * Holds weak references so a pending load doesn't keep the progress bar or the activity
     * reachable after the fragment is gone.
     */
    class ImageLoadListener(bar: ProgressBar?, listener: PdfViewCallbacks?) : t2.c_2<Uri, l2.b_2> {
        private val progressBarRef: WeakReference<ProgressBar?> = WeakReference(bar)
        private val listenerRef: WeakReference<PdfViewCallbacks?> = WeakReference(listener)

        override fun a(e: Exception, model: Uri?, target: v2.a_2<l2.b_2>, firstResource: Boolean): Boolean {
            progressBarRef.get()?.visibility = View.GONE

            return false
        }

        override fun b(resource: l2.b_2?, model: Uri?, target: v2.a_2<l2.b_2>, fromMemoryCache: Boolean, firstResource: Boolean): Boolean {
            progressBarRef.get()?.visibility = View.GONE

            // onRenderStarted fires only on success. On error the bar is just hidden.
            listenerRef.get()?.onRenderStarted()

            return false
        }
    }
}
