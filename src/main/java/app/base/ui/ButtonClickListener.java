/*
 * Routes clicks from the logout popup to the host's listener, choosing the callback by the action
 * code the fragment passed in. Code 1 reports a confirmed logout, and code 0 and every other code
 * report a dismissal through onDismiss. The listener is read from the fragment at click time, so
 * once the fragment has cleared it, each click does nothing.
 */
package app.base.ui;

import android.view.View;

/**
 * Listener for clicks which we're interested in. Clicks on the area around the popup should close it.
 */
public final class ButtonClickListener implements View.OnClickListener {
    /**
     * LogoutPopupFragment wires 0 to the overlay, 1 to the logout button and 2 to the cancel
     * button; code 2 falls through to the default branch.
     */
    public final int action;
    public final LogoutPopupFragment fragment;

    public ButtonClickListener(LogoutPopupFragment logoutPopupFragment, int action) {
        this.action = action;
        this.fragment = logoutPopupFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DismissListener dismissListener = null;
        switch (this.action) {
            case 0: {
                LogoutPopupFragment popup = this.fragment;
                DismissListener popupListener = popup.listener;
                if (popupListener != null) {
                    popupListener.onDismiss();
                    return;
                }
                return;
            }
            case 1: {
                LogoutPopupFragment popup = this.fragment;
                LogoutPopupFragment.LogoutConfirmationListener logoutConfirmationListener = popup.listener;
                if (logoutConfirmationListener != null) {
                    logoutConfirmationListener.onLogoutConfirmed();
                }
                return;
            }
            default: {
                LogoutPopupFragment popup = this.fragment;
                DismissListener popupListener = popup.listener;
                if (popupListener != null) {
                    dismissListener = popupListener;
                }
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                    return;
                }
                return;
            }
        }
    }
}
