/*
 * Keeps one ongoing notification for each download, tagged with the file's internal name. init
 * must run first: it stores the application context and, on Android O and later, creates the
 * low-importance channel. update always passes progress on to TransferProgress and
 * ThumbnailLoader, then posts or cancels the notification. cancel resets the file's thumbnail
 * state and removes the notification under the fixed ID.
 */
package notifications;

import app.ui.ThumbnailLoader;
import app.ui.TransferProgress;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fenrilix.procloud.R;

/**
 * The progress notification of each running download, tagged with the file's internal name.
 */
public final class DownloadNotifications {
    /** The app's notification channel. */
    public static final String CHANNEL_ID = "com.fenrilix.procloud";
    private static final int ID = 1;
    /**
     * This stays null until init runs. Until then update and cancel still reach the in-app
     * listeners but post nothing.
     */
    private static Context context;

    private DownloadNotifications() {
    }

    /** Hands over the context that the notifications are posted with. */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private static NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Shows percent done; a finished download takes its notification away. */
    public static void update(int id, String internalName, int percent, boolean done) {
        TransferProgress.instance.download(internalName, percent, done);
        ThumbnailLoader.downloadProgress(internalName, percent, done);
        if (context == null) {
            return;
        }
        if (done) {
            // The tag and id must be the same pair that notify used, so a finished download
            // removes only its own notification.
            manager().cancel(internalName, id);
            return;
        }
        // Posting again under the same tag and id replaces the notification. setOnlyAlertOnce
        // keeps each new percent from alerting again.
        manager().notify(internalName, id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(percent + "%")
                .setProgress(100, percent, false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build());
    }

    /**
     * Resets the thumbnail state first, then removes the notification under this tag and ID, but
     * only once init has stored a context.
     */
    public static void cancel(String internalName) {
        ThumbnailLoader.reset(internalName);
        if (context != null) {
            manager().cancel(internalName, ID);
        }
    }
}
