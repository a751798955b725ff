/*
 * Watches a RecyclerView adapter and asks the EmptyRecyclerView to recompute its empty state
 * whenever the adapter reports a change.
 */
package app.base.ui;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrilix.clouddrive.ui.folders.EmptyRecyclerView;

public final class EmptyViewObserver extends RecyclerView.AdapterDataObserver {
    public final EmptyRecyclerView emptyRecyclerView;

    public EmptyViewObserver(EmptyRecyclerView emptyRecyclerView) {
        this.emptyRecyclerView = emptyRecyclerView;
    }

    /**
     * Only onChanged is overridden, so range notifications such as item inserts or removals do not
     * trigger a refresh.
     */
    @Override
    public void onChanged() {
        this.emptyRecyclerView.refreshEmptyState();
    }
}
