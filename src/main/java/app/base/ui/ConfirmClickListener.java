/*
 * Dispatches clicks in the profile picture source popup to the host's listener by action code. The
 * three picture choices call their matching callback and then pop the parent fragment manager's
 * back stack, so the popup closes even when no listener is set. The dismiss codes only call
 * onDismiss and leave the back stack alone, so closing the popup on that path is left to the
 * listener.
 */
package app.base.ui;

import android.view.View;

/**
 * Listener for clicks which we're interested in. Clicks on the area around the popup should close it.
 */
public final class ConfirmClickListener implements View.OnClickListener {
    /**
     * Action codes: 0 dismisses, 1 takes a picture, 2 uploads one, 3 removes it, and any other
     * value dismisses.
     */
    public final int action;
    /**
     * The listener is read from this fragment on each click rather than captured here, so a
     * listener set or cleared after construction is respected.
     */
    public final ProfilePictureSourceFragment fragment;

    public ConfirmClickListener(ProfilePictureSourceFragment profilePictureSourceFragment, int action) {
        this.action = action;
        this.fragment = profilePictureSourceFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DismissListener dismissListener = null;
        switch (this.action) {
            case 0: {
                ProfilePictureSourceFragment popup = this.fragment;
                // The fragment's listener type can be assigned to DismissListener, so one field
                // serves both the dismiss path and the picture callbacks.
                DismissListener popupListener = popup.listener;
                if (popupListener != null) {
                    popupListener.onDismiss();
                    return;
                }
                return;
            }
            case 1: {
                ProfilePictureSourceFragment popup = this.fragment;
                ProfilePictureSourceFragment.SelectMediaSourceFragmentListener selectMediaSourceFragmentListener = popup.listener;
                if (selectMediaSourceFragmentListener != null) {
                    selectMediaSourceFragmentListener.onTakePicture();
                }
                // The pop runs after the callback and whether or not a listener was present, so
                // choosing an option always closes the popup.
                popup.getParentFragmentManager().popBackStack();
                return;
            }
            case 2: {
                ProfilePictureSourceFragment popup = this.fragment;
                ProfilePictureSourceFragment.SelectMediaSourceFragmentListener selectMediaSourceFragmentListener = popup.listener;
                if (selectMediaSourceFragmentListener != null) {
                    selectMediaSourceFragmentListener.onUploadPicture();
                }
                popup.getParentFragmentManager().popBackStack();
                return;
            }
            case 3: {
                ProfilePictureSourceFragment popup = this.fragment;
                ProfilePictureSourceFragment.SelectMediaSourceFragmentListener selectMediaSourceFragmentListener = popup.listener;
                if (selectMediaSourceFragmentListener != null) {
                    selectMediaSourceFragmentListener.onRemovePicture();
                }
                popup.getParentFragmentManager().popBackStack();
                return;
            }
            default: {
                ProfilePictureSourceFragment popup = this.fragment;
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
