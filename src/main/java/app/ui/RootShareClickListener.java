/*
 * Click handler shared by six controls of RootShareListFragment, where the index given to the
 * constructor picks the action. Index 0 opens the upload queue screen. Every other index forwards
 * the click to the fragment's current listener.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.fenrilix.clouddrive.ui.upload.queue.UploadQueueActivity;

public final class RootShareClickListener implements View.OnClickListener
{
    // Selects which of the fragment's views this listener was attached to.
    public final int index;
    public final RootShareListFragment fragment;

    @Override
    public final void onClick(View view)
    {
        RootShareListFragment.RootShareListener listener;
        // The fragment passes 0 to 5. Indices 1 to 4 map to cancel search, sort, select all and
        // selection mode. Any other value, including 5 and negatives, reaches the view-mode
        // callback.
        switch (index) {
            case 0:
                // requireActivity throws IllegalStateException if the fragment is not attached
                // when the click arrives.
                fragment.requireActivity().startActivity(new Intent(fragment.requireActivity(), UploadQueueActivity.class));
                return;

            case 1:
                // The listener is read when the click happens, not when the handler is built, so
                // it sees a host that attached later.
                listener = fragment.listener;
                if (listener != null) {
                    listener.onSearchCancelled();
                }
                return;

            case 2:
                listener = fragment.listener;
                if (listener != null) {
                    listener.onSortTapped();
                }
                return;

            case 3:
                listener = fragment.listener;
                if (listener != null) {
                    listener.onSelectAllClicked();
                }
                return;

            case 4:
                listener = fragment.listener;
                if (listener != null) {
                    listener.onSelectionModeClicked();
                }
                return;

            default:
                listener = fragment.listener;
                if (listener != null) {
                    listener.onViewModeClicked();
                }
        }
    }
    public RootShareClickListener(RootShareListFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }
}
