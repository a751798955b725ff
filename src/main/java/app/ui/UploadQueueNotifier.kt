package app.ui

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import app.settings.AppSettings

/**
 * The upload notifications. The upload queue screen shows the same progress, so it takes them away.
 */
class UploadQueueNotifier {

    fun dismissAll() {
        val context = AppSettings.instance?.context ?: return
        // Listing the shown notifications needs API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (notification in manager.activeNotifications) {
            if (notification.id == UPLOAD_NOTIFICATION_ID) {
                manager.cancel(notification.tag, notification.id)
            }
        }
    }

    companion object {
        /** The id upload notifications are posted under, tagged with the file's internal name. */
        const val UPLOAD_NOTIFICATION_ID = 2

        @JvmField
        val instance = UploadQueueNotifier()
    }
}
