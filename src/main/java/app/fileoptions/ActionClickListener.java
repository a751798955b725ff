/*
 * Routes taps from the rename screen's two buttons to the owning RenameFragment; one class serves
 * both, and the int given at construction picks what a tap does.
 */
package app.fileoptions;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final RenameFragment owner;
    public final int action;

    public ActionClickListener(RenameFragment fragment, int action) {
        this.action = action;
        this.owner = fragment;
    }

    @Override
    public final void onClick(View view) {
        RenameFragment fragment;
        // Action 0 submits the rename. Any other value counts as skipping, and that only reaches
        // the fragment's listener when one is set, so with a null listener the tap does nothing.
        switch (action) {
            case 0:
                fragment = this.owner;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                fragment.submitRename();
                break;
            default:
                fragment = this.owner;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                RenameFragment.OnRenameListener listener = fragment.listener;
                if (listener != null) {
                    listener.onRenameSkipped();
                }
                break;
        }
    }
}
