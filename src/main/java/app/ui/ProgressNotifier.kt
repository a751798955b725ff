package app.ui

import java.util.concurrent.ConcurrentHashMap

/**
 * Percent done of each running upload, by internal name.
 */
class ProgressNotifier {
    private val progress = ConcurrentHashMap<String, Int>()

    fun update(internalName: String, percent: Int, isCompleted: Boolean) {
        TransferProgress.instance.upload(internalName, percent, isCompleted)
        ThumbnailLoader.uploadProgress(internalName, percent, isCompleted)
        if (isCompleted) {
            progress.remove(internalName)
        } else {
            progress[internalName] = percent
        }
    }

    fun clear(internalName: String) {
        progress.remove(internalName)
    }

    companion object {
        @JvmField
        val instance = ProgressNotifier()
    }
}
