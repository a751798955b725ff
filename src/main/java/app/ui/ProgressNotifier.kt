/*
 * Forwards each upload's percent to the list rows (TransferProgress), the grid cells
 * (ThumbnailLoader) and a per-file notification, all through the shared instance. update either
 * records the percent and posts the notification, or, on completion, drops the percent and cancels
 * the notification. clear drops the percent and cancels the notification without telling the rows
 * or cells.
 */
package app.ui

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import app.settings.AppSettings
import com.fenrilix.procloud.R
import notifications.DownloadNotifications
import java.util.concurrent.ConcurrentHashMap

/**
 * Percent done of each running upload, by internal name, shown on the list rows and in a
 * notification tagged with the internal name (UploadQueueNotifier takes these away).
 */
class ProgressNotifier {
    /**
     * Latest percent per internal name. A name's entry lasts until completion or clear.
     */
    private val progress = ConcurrentHashMap<String, Int>()

    fun update(internalName: String, percent: Int, isCompleted: Boolean) {
        TransferProgress.instance.upload(internalName, percent, isCompleted)
        ThumbnailLoader.uploadProgress(internalName, percent, isCompleted)
        if (isCompleted) {
            progress.remove(internalName)
            manager()?.cancel(internalName, UploadQueueNotifier.UPLOAD_NOTIFICATION_ID)
        } else {
            progress[internalName] = percent
            // Without a context, the rows and cells have still been told and the percent is kept,
            // but no notification is posted.
            val context = AppSettings.instance?.context ?: return
            // The file's internal name is the tag, so each file has one notification and each
            // update replaces it; percent 40 shows "40%" and a bar at 40 of 100.
            manager()?.notify(internalName, UploadQueueNotifier.UPLOAD_NOTIFICATION_ID,
                    NotificationCompat.Builder(context, DownloadNotifications.CHANNEL_ID)
                            .setSmallIcon(android.R.drawable.stat_sys_upload)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText("$percent%")
                            .setProgress(100, percent, false)
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .build())
        }
    }

    fun clear(internalName: String) {
        progress.remove(internalName)
        manager()?.cancel(internalName, UploadQueueNotifier.UPLOAD_NOTIFICATION_ID)
    }

    /**
     * Null while AppSettings or its context is missing, and then every notify or cancel is
     * skipped.
     */
    private fun manager(): NotificationManager? =
            AppSettings.instance?.context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

    companion object {
        @JvmField
        val instance = ProgressNotifier()
    }
}
