package app.preview

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.n_2
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.fenrilix.procloud.R
import java.io.IOException
import java.io.InputStream

/**
 * Zoomable image view. The EXIF orientation is found once, then the image is shown rotated by it.
 */
class PictureZoomFragment : n_2(), PreviewCallback, u0.a_2.a_3<Int> {

    private var listener: PdfViewCallbacks? = null

    private var imageUri: Uri? = null
    private var zoomImageView: SubsamplingScaleImageView? = null
    private var gestureDetector: GestureDetector? = null
    private var progressBar: ProgressBar? = null
    private var orientation: Int? = null

    companion object {
        val IMAGE_EXTENSIONS = arrayOf("JPG", "JPEG", "PNG", "WEBP")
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
        }
    }

    override fun V(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_picture_preview_zoom, container, false)

        zoomImageView = view.findViewById<View>(R.id.imageView) as SubsamplingScaleImageView
        progressBar = view.findViewById<View>(R.id.progressbar) as ProgressBar

        savedInstanceState?.let {
            // -1 marks "not saved", so only a real stored rotation skips the loader.
            val orientation = savedInstanceState.getInt("EXTRAS_ORIENTATION", -1)
            if(orientation != -1) {
                this.orientation = orientation
            }
        }

        // With no known orientation, the image waits for X to receive the loader result. Otherwise
        // it is shown directly with the stored rotation.
        when(orientation) {
            null -> u0.a_2.b(this).c(0, null, this).d()
            else ->  {
                zoomImageView!!.orientation = orientation!!
                zoomImageView!!.setImage(ImageSource.uri(imageUri!!))
            }
        }

        gestureDetector = GestureDetector(r(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // Taps are forwarded only after the view is ready. They are always reported as
                // consumed.
                if (zoomImageView?.isReady == true) {
                    listener!!.onTap()
                }
                return true
            }
        })
        zoomImageView!!.setOnTouchListener(TouchHandler(this))
        zoomImageView!!.setOnImageEventListener(object : SubsamplingScaleImageView.OnImageEventListener {
            override fun onReady() {
            }

            override fun onImageLoaded() {
                listener?.onRenderStarted()
                progressBar?.visibility = View.GONE
            }

            override fun onPreviewLoadError(e: Exception) {
                progressBar?.visibility = View.GONE
            }

            override fun onImageLoadError(e: Exception) {
                progressBar?.visibility = View.GONE
            }

            override fun onTileLoadError(e: Exception) {
                progressBar?.visibility = View.GONE
            }

            override fun onPreviewReleased() {
            }
        })

        return view
    }

    override fun Y() {
        // Releases the view's decoded bitmaps before the superclass call.
        zoomImageView!!.recycle()

        super.Y()
    }

    override fun Z() {
        listener = null
        super.Z()
    }

    override fun e0(outState: Bundle) {
        // Stored only once known. If the state is saved before the loader finishes, the loader
        // runs again on recreate.
        if(orientation != null) {
            outState.putInt("EXTRAS_ORIENTATION", orientation!!)
        }
    }

    override fun B(id: Int, bundle: Bundle?): v0.c_2<Int> {
        return ExifOrientationLoader(r(), imageUri)
    }

    override fun X(loader: v0.c_2<Int>, data: Int?) {
        // A null result means no rotation (0).
        orientation = when(data) {
            null -> 0
            else -> data
        }

        zoomImageView!!.orientation = orientation!!
        zoomImageView!!.setImage(ImageSource.uri(imageUri!!))
    }

    override fun L(loader: v0.c_2<Int>) {

    }

    override fun onComplete() {
        // Requires orientation to be set. This can be called before X has run, and then the !!
        // throws.
        zoomImageView!!.orientation = orientation!!
        zoomImageView!!.setImage(ImageSource.uri(imageUri!!))
    }

    /**
     * Maps the EXIF orientation tag to degrees. ROTATE_90/180/270 give 90/180/270. Flipped,
     * transposed, undefined or unreadable images give 0.
     */
    class ExifOrientationLoader(context: Context?, private val uri: Uri?) : v0.a_2<Int>(context!!) {

        override fun k(): Int {
            var orientation = 0
            var inputStream: InputStream? = null

            try {
                // A null uri throws here and is caught below, so the result is 0.
                inputStream = c.getContentResolver().openInputStream(uri!!)

                orientation = k2.l_2(inputStream).a()
            } catch (e1: Exception) {
                e1.printStackTrace()
            } finally {
                //close the stream
                try {
                    // Closed whether or not reading succeeded. A close failure is only logged.
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }

    }
}
