/*
 * Provides three shared click listeners, typed 0, 1 and 2, for views whose clicks should be
 * absorbed without any action. No branch in onClick has side effects.
 */
package app.base.ui;

import android.view.View;

import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.upload.queue.UploadQueueActivity;

public final class ClickListeners implements View.OnClickListener {
    public static final ClickListeners BROWSER_NOOP = new ClickListeners(0);
    public static final ClickListeners PROFILE_NOOP = new ClickListeners(1);
    public static final ClickListeners QUEUE_NOOP = new ClickListeners(2);

    /**
     * Selects the switch branch in onClick. Ids other than 0 and 1, including 2, run the default
     * branch.
     */
    public final int type;

    public ClickListeners(int type) {
        this.type = type;
    }

    // Each listener only consumes the click
    @Override  // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            default: {
                return;
            }
        }
    }
}
