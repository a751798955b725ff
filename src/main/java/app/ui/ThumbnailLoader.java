package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Binds the transfer progress of a file to the grid cell currently showing it (the thumbnail-grid
 * counterpart of TransferProgress). A cell is bound by internal name on every bind, so a recycled
 * cell follows the file it shows now; progress reports are delivered on the main thread.
 */
public final class ThumbnailLoader {

    /** A grid cell that shows the transfer state of one file. */
    public interface Target {
        ProgressBar getProgressBar();

        void updateDownloadProgress(int progress, boolean finished);

        void updateUploadProgress(int progress, boolean finished);

        void resetProgress();

        void onViewRecycled();
    }

    private static final Map<String, WeakReference<Target>> targets = new HashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThumbnailLoader() {
    }

    /** The target now shows internalName; a binding it had to another file is dropped. */
    public static synchronized void bind(String internalName, Target target) {
        Iterator<Map.Entry<String, WeakReference<Target>>> it = targets.entrySet().iterator();
        while (it.hasNext()) {
            Target bound = it.next().getValue().get();
            if (bound == null || bound == target) {
                it.remove();
            }
        }
        targets.put(internalName, new WeakReference<>(target));
    }

    /** Download progress (percent) of internalName; finished hides the progress views. */
    public static void downloadProgress(final String internalName, final int progress, final boolean finished) {
        mainHandler.post(() -> {
            Target target = find(internalName);
            if (target != null) {
                target.updateDownloadProgress(progress, finished);
            }
        });
    }

    /** Upload progress (percent) of internalName; finished hides the progress views. */
    public static void uploadProgress(final String internalName, final int progress, final boolean finished) {
        mainHandler.post(() -> {
            Target target = find(internalName);
            if (target != null) {
                target.updateUploadProgress(progress, finished);
            }
        });
    }

    /** The transfer of internalName stopped without finishing (cancelled or failed). */
    public static void reset(final String internalName) {
        mainHandler.post(() -> {
            Target target = find(internalName);
            if (target != null) {
                target.resetProgress();
            }
        });
    }

    private static synchronized Target find(String internalName) {
        WeakReference<Target> ref = targets.get(internalName);
        return ref == null ? null : ref.get();
    }
}
