/*
 * Performs one UI step on the file browser activity, chosen by the action code given at
 * construction. Code 0 hides the root share list fragment's upload status bar, code 1 its download
 * bar and any other code except 2 its metadata bar; code 2 reports one selected item to the
 * activity. Each bar branch does nothing when the fragment or its bar is null, so running it
 * before those views exist has no effect.
 */
package app.base.ui;

import android.view.View;
import android.view.ViewGroup;

import app.events.SelectedItemsEvent;
import app.ui.RootShareListFragment;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;

public final class HideViewRunnable implements Runnable {
    public final int action;
    public final FileBrowserActivity activity;

    public HideViewRunnable(FileBrowserActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ViewGroup viewGroup = null;
        switch (this.action) {
            case 0: {
                FileBrowserActivity browserActivity = this.activity;
                RootShareListFragment rootShareListFragment = browserActivity.rootShareListFragment;
                if (rootShareListFragment != null) {
                    // The fragment is read from the activity when the runnable runs, so whichever
                    // fragment is attached at that moment is the one acted on.
                    viewGroup = rootShareListFragment.getUploadStatusBarConstraintLayout();
                }
                if (viewGroup != null) {
                    // GONE, so the bar also gives up its layout space.
                    viewGroup.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            case 1: {
                FileBrowserActivity browserActivity = this.activity;
                RootShareListFragment rootShareListFragment = browserActivity.rootShareListFragment;
                if (rootShareListFragment != null) {
                    viewGroup = rootShareListFragment.getDownloadStatusBarConstraintLayout();
                }
                if (viewGroup != null) {
                    viewGroup.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            case 2: {
                FileBrowserActivity browserActivity = this.activity;
                // Calls the activity's handler directly with a count of 1 instead of posting the
                // event.
                browserActivity.onUpdatedNumberOfSelectedItemsEvent(new SelectedItemsEvent(1));
                return;
            }
            default: {
                FileBrowserActivity browserActivity = this.activity;
                RootShareListFragment rootShareListFragment = browserActivity.rootShareListFragment;
                if (rootShareListFragment != null) {
                    viewGroup = rootShareListFragment.getMetadataStatusBarConstraintLayout();
                }
                if (viewGroup != null) {
                    viewGroup.setVisibility(View.GONE);
                    return;
                }
                return;
            }
        }
    }
}
