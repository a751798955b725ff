package app.folder;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.ui.ShareListFragment;
import app.events.dispatch.TaskExecutor;

/**
 * Pull to refresh on the share list: asks for a forced metadata sync off the main thread. The
 * spinner stops when the sync finishes (ShareListFragment.onMetadataSyncFinished).
 */
public final class FolderRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final ShareListFragment fragment;

    public FolderRefreshListener(ShareListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        TaskExecutor.Companion.execute(new ShareListFragment.RefreshRunnable());
    }
}
