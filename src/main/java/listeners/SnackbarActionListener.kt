package listeners

import android.Manifest
import android.view.View
import androidx.core.app.ActivityCompat
import com.fenrilix.clouddrive.ui.acceptfiles.PickFolderActivity

/**
 * Snackbar actions of PickFolderActivity: 1 asks for the storage permission again after its
 * rationale, any other value closes an upload error and shows the next queued one.
 */
class SnackbarActionListener(private val activity: PickFolderActivity, private val action: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            1 -> ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 83)
            else -> {
                // The snackbar being closed is the head of the queue.
                activity.pendingSnackbars.poll()
                activity.pendingSnackbars.peek()?.get()?.show()
            }
        }
    }
}
