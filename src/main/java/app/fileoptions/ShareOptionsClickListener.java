/*
 * Handles taps in ShareOptionsPopupFragment by reading the fragment's listener at click time and
 * calling it only when it is set. The action code chosen at construction picks the call, and no
 * branch closes the popup itself.
 */
package app.fileoptions;

import android.view.View;

import app.base.ui.DismissListener;

public final class ShareOptionsClickListener implements View.OnClickListener {
    public final int action;
    public final ShareOptionsPopupFragment owner;

    public ShareOptionsClickListener(ShareOptionsPopupFragment shareOptionsPopupFragment, int action) {
        this.action = action;
        this.owner = shareOptionsPopupFragment;
    }

    @Override
    public final void onClick(View view) {
        // The popup gives code 0 to its overlay and code 3 to its cancel text. Both reach
        // onDismiss, the second through the default branch.
        switch (action) {
            case 0:
                ShareOptionsPopupFragment fragment = this.owner;
                DismissListener listener = fragment.listener;
                if (listener != null) {
                    listener.onDismiss();
                }
                break;

            case 1:
                ShareOptionsPopupFragment fragment2 = this.owner;
                ShareOptionsPopupFragment.ShareOptionsPopupFragmentListener listener3 = fragment2.listener;
                if (listener3 != null) {
                   listener3.onShowDetails(fragment2.shareId);
                }
                break;

            case 2:
                ShareOptionsPopupFragment fragment3 = this.owner;
                ShareOptionsPopupFragment.ShareOptionsPopupFragmentListener listener4 = fragment3.listener;
                if (listener4 != null) {
                    // Passes the current flag, not its inverse, so the listener works out the
                    // change from the state the popup showed.
                    listener4.onAlwaysAvailableChanged(fragment3.shareId, fragment3.alwaysAvailable);
                }
                break;
            default:
                ShareOptionsPopupFragment fragment4 = this.owner;
                DismissListener listener5 = fragment4.listener;
                if (listener5 != null) {
                    listener5.onDismiss();
                }
        }
    }
}
