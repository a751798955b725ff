/*
 * Provides two shared click listeners for upload list rows. The first ignores clicks, and the
 * second takes the `FileRecord` from the view's tag and hands an enqueue task to `TaskExecutor`.
 */
package app.ui.files

import android.view.View
import app.events.dispatch.TaskExecutor
import app.filedb.FileRecord
import app.uploadqueue.UploadQueueAdapter

class UploadItemClickListener(private val type: Int) : View.OnClickListener {

    companion object {
        /**
         * These hold nothing but their type, so one instance of each can serve every row.
         */
        val placeholderClick = UploadItemClickListener(0)
        val uploadItemClick = UploadItemClickListener(1)
    }

    override fun onClick(view: View) {
        when (type) {
            0 -> {
                // This listener does nothing on click.
            }
            else -> {
                val uploadItem = view.tag as FileRecord
                // The click only hands off the work; enqueueing happens inside the runnable.
                TaskExecutor.execute(UploadQueueAdapter.EnqueueRunnable(uploadItem))
            }
        }
    }
}
