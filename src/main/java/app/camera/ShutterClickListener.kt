package app.camera

import android.view.View
import com.fenrilix.clouddrive.ui.upload.CameraActivity

/**
 * The camera screen's buttons: action 0 takes the picture, any other value leaves the screen.
 */
class ShutterClickListener(private val fragment: CameraFragment, private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val camera = fragment.preview?.camera ?: return
                // One picture at a time: the button stays off and the overlay shows until the
                // picture callback hands the bytes over and the screen closes.
                fragment.takePhotoButton.isEnabled = false
                fragment.progressBar.visibility = View.VISIBLE
                camera.takePicture(null, null, fragment.pictureCallback)
            }
            else -> (fragment.activity as? CameraActivity)?.quit()
        }
    }
}
