/*
 * Shows an image in a zoomable SubsamplingScaleImageView, rotated by its EXIF orientation. When no
 * orientation was saved, onCreateView starts ExifOrientationLoader, which reads the image header
 * in the background and maps it to 0, 90, 180 or 270 degrees. onLoadFinished stores that value and
 * sets the image. A value kept by onSaveInstanceState skips the loader on recreation. Single taps
 * reach the host's onTap only after the view is ready, and image events hide the progress bar.
 * onComplete reapplies the stored rotation and sets the same URI again.
 */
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
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.fenrilix.procloud.R
import java.io.IOException
import java.io.InputStream

class PictureZoomFragment : Fragment(), PreviewCallback, LoaderManager.LoaderCallbacks<Int> {

    private var listener: PdfViewCallbacks? = null

    private var imageUri: Uri? = null
    private var zoomImageView: SubsamplingScaleImageView? = null
    @JvmField
    var gestureDetector: GestureDetector? = null
    private var progressBar: ProgressBar? = null
    /**
     * Rotation in degrees; null until the loader finishes or a saved value is restored.
     */
    private var orientation: Int? = null

    companion object {
        @JvmField
        val IMAGE_EXTENSIONS = arrayOf("JPG", "JPEG", "PNG", "WEBP")
    }

    override fun onAttach(activity: Context) {
        super.onAttach(activity)

        try {
            listener = activity as PdfViewCallbacks
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement PreviewFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            imageUri = Uri.parse(requireArguments().getString("EXTRAS_FILE_URI"))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_picture_preview_zoom, container, false)

        zoomImageView = view.findViewById<View>(R.id.imageView) as SubsamplingScaleImageView
        progressBar = view.findViewById<View>(R.id.progressbar) as ProgressBar

        savedInstanceState?.let {
            // -1 marks a missing entry; stored values are only 0, 90, 180 or 270, so they never
            // collide with it.
            val orientation = savedInstanceState.getInt("EXTRAS_ORIENTATION", -1)
            if(orientation != -1) {
                this.orientation = orientation
            }
        }

        // With no known orientation, the image waits for onLoadFinished to receive the loader result. Otherwise
        // it is shown directly with the stored rotation.
        when(orientation) {
            // AsyncTaskLoader does not start work by itself, so forceLoad is needed; id 0 lets
            // initLoader reuse an existing loader of that id.
            null -> LoaderManager.getInstance(this).initLoader(0, null, this).forceLoad()
            else ->  {
                zoomImageView!!.orientation = orientation!!
                zoomImageView!!.setImage(ImageSource.uri(imageUri!!))
            }
        }

        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // A tap is consumed either way, but it is passed on only once the image is ready.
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
                // onImageLoaded, not onReady, is what reports rendering and hides the progress
                // bar.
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

    override fun onDestroyView() {
        // recycle releases the view's bitmaps, and the next onCreateView builds a new view.
        zoomImageView!!.recycle()

        super.onDestroyView()
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If the loader has not finished, nothing is saved and the next creation runs the loader
        // again.
        if(orientation != null) {
            outState.putInt("EXTRAS_ORIENTATION", orientation!!)
        }
    }

    override fun onCreateLoader(id: Int, bundle: Bundle?): Loader<Int> {
        // context is null when the fragment is not attached, and the loader's context!! then
        // throws.
        return ExifOrientationLoader(context, imageUri)
    }

    override fun onLoadFinished(loader: Loader<Int>, data: Int?) {
        // A null result is treated as no rotation, for example a result of 90 is kept while null
        // becomes 0.
        orientation = when(data) {
            null -> 0
            else -> data
        }

        zoomImageView!!.orientation = orientation!!
        zoomImageView!!.setImage(ImageSource.uri(imageUri!!))
    }

    override fun onLoaderReset(loader: Loader<Int>) {

    }

    override fun onComplete() {
        // Before onLoadFinished has run there is no orientation yet; onLoadFinished then shows the image.
        zoomImageView!!.orientation = orientation ?: return
        zoomImageView!!.setImage(ImageSource.uri(imageUri!!))
    }

    class ExifOrientationLoader(context: Context?, private val uri: Uri?) : AsyncTaskLoader<Int>(context!!) {

        override fun loadInBackground(): Int {
            var orientation = 0
            var inputStream: InputStream? = null

            try {
                // Any failure here, such as a null URI, a missing file or an unreadable header, is
                // printed and leaves orientation at 0.
                inputStream = context.getContentResolver().openInputStream(uri!!)

                orientation = ImageHeaderParser(inputStream).orientation
            } catch (e1: Exception) {
                e1.printStackTrace()
            } finally {
                //close the stream
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // Only the three pure rotations map to degrees; for example ORIENTATION_ROTATE_270
            // becomes 270, while flipped, transposed or undefined values become 0.
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }

    }
}
