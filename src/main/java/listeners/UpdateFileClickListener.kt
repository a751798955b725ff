package listeners

import android.content.DialogInterface
import android.net.Uri
import app.events.dispatch.TaskExecutor
import com.fenrilix.clouddrive.ui.acceptfiles.PickFolderActivity

/**
 * The "update" button: the shared file becomes a new version of the existing file at existingUri.
 */
class UpdateFileClickListener(private val activity: PickFolderActivity, private val existingUri: Uri) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only one file can replace another, so the first shared one is taken.
        val sharedUri = activity.getSharedFileUris()?.firstOrNull() ?: return
        activity.loadingInProgress = true
        activity.updateButtons(true)
        TaskExecutor.execute(PickFolderActivity.SingleFileCopyTask(activity.applicationContext, existingUri, sharedUri))
    }
}
