/*
 * Focus handler for a search field, with two behaviours chosen by the constructor used. Built with
 * a RootShareListFragment, it forwards every focus change to that fragment's listener. Built with
 * a FolderSelectorBaseActivity, it only shows the activity's search cancel text when focus is
 * gained and does nothing on focus loss.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import app.folderselector.FolderSelectorBaseActivity;

import kotlin.jvm.internal.Intrinsics;

public final class RootShareFocusListener implements View.OnFocusChangeListener
{
    public final int type;
    public final Object owner;

    @Override
    public final void onFocusChange(View view, boolean hasFocus)
    {
        // The value 0 comes only from the fragment constructor and 1 only from the activity
        // constructor, so each cast below matches its owner.
        switch (type) {
            case 0: {
                RootShareListFragment.RootShareListener listener = ((RootShareListFragment)owner).listener;
                if (listener != null) {
                    listener.onSearchFocusChanged(hasFocus);
                }
                return;
            }

            default: {
                FolderSelectorBaseActivity activity = (FolderSelectorBaseActivity)owner;
                if (hasFocus) {
                    TextView cancelTextView = activity.searchViewCancelTextView;
                    if (cancelTextView == null) {
                        // Throws if the activity's cancel view has not been assigned before the
                        // search field gains focus.
                        Intrinsics.throwUninitializedPropertyAccessException("searchViewCancelTextView");
                        throw null;
                    }
                    cancelTextView.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    public RootShareFocusListener(FolderSelectorBaseActivity instance) {
        this.type = 1;
        this.owner = instance;
    }
    public RootShareFocusListener(RootShareListFragment instance) {
        this.type = 0;
        this.owner = instance;
    }
}
