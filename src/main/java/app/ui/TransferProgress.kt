package app.ui

import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import java.util.Collections
import java.util.WeakHashMap

/**
 * Forwards upload and download progress of a file to every list row that shows it now (the
 * browser's and the upload queue's). Rows register under the file's internal name each time they
 * are bound.
 */
class TransferProgress {

    interface Listener {
        val progressBar: ProgressBar
        fun showUploadProgress(progress: Int, finished: Boolean)
        fun showUploadFinished()
        fun showDownloadProgress(progress: Int, finished: Boolean)
        fun clearProgress()
    }

    private val rows = Collections.synchronizedMap(WeakHashMap<Listener, String>())
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(key: String, listener: Listener) {
        // A recycled row now shows another file, so its old registration goes.
        rows[listener] = key
    }

    fun clear() {
        rows.clear()
    }

    fun upload(key: String, progress: Int, finished: Boolean) {
        post(key) { if (finished) it.showUploadFinished() else it.showUploadProgress(progress, false) }
    }

    fun download(key: String, progress: Int, finished: Boolean) {
        post(key) { if (finished) it.clearProgress() else it.showDownloadProgress(progress, false) }
    }

    private fun post(key: String, action: (Listener) -> Unit) {
        mainHandler.post { synchronized(rows) { rows.filterValues { it == key }.keys }.forEach(action) }
    }

    companion object {
        @JvmField
        val instance = TransferProgress()
    }
}
