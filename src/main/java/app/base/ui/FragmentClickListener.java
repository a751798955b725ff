/*
 * Routes the three clicks of the delete-cache popup to the fragment's current listener: type 0 for
 * the background overlay, 1 for OK, and any other type for cancel. OK calls onConfirm, while the
 * overlay and cancel both call onDismiss, so tapping outside the popup behaves like cancel.
 */
package app.base.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentClickListener implements View.OnClickListener {
    public final int type;
    public final DeleteCacheConfirmationFragment fragment;

    public FragmentClickListener(DeleteCacheConfirmationFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                DeleteCacheConfirmationFragment fragment = this.fragment;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                DismissListener listener = fragment.listener;
                // The listener is null once onDetach clears it, so a late click does nothing.
                if (listener != null) {
                    listener.onDismiss();
                }
                return;
            }
            case 1: {
                DeleteCacheConfirmationFragment fragment = this.fragment;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // onConfirm is reachable only through DeleteCacheConfirmationListener, which the
                // fragment gets by casting its host activity.
                DeleteCacheConfirmationFragment.DeleteCacheConfirmationListener listener = fragment.listener;
                if (listener != null) {
                    listener.onConfirm();
                }
                return;
            }
            default: {
                DeleteCacheConfirmationFragment fragment = this.fragment;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                DismissListener listener = fragment.listener;
                if (listener != null) {
                    listener.onDismiss();
                }
                return;
            }
        }
    }
}
