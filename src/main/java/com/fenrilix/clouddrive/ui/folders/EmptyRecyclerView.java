/*
 * Switches between the list and its empty view by the adapter's item count. The count is checked
 * when the empty view or the adapter is set, and the observer is registered on each adapter that
 * is set.
 */
package com.fenrilix.clouddrive.ui.folders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.base.ui.EmptyViewObserver;

/**
 * A RecyclerView that shows its empty view instead of itself while its adapter has no items.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    private final EmptyViewObserver observer = new EmptyViewObserver(this);

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        refreshEmptyState();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The previous adapter's registration is removed, so an adapter that has been replaced
        // stays unwatched.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        refreshEmptyState();
    }

    /**
     * Does nothing until both the empty view and an adapter are set, so either setter may come
     * first. With 0 items, the empty view shows and the list is GONE.
     */
    public void refreshEmptyState() {
        if (emptyView != null && getAdapter() != null) {
            boolean empty = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }
}
