/*
 * Lists the user's shares in a RecyclerView. A CursorLoader queries the shares provider URI with
 * SHARE_PROJECTION and is restarted on each resume; its cursor goes to a ShareListAdapter, and a
 * loader reset swaps in null. The adapter reports picks to this fragment, which passes them to the
 * host activity as openSubFolder calls. The host must implement ShareSelectionListener, and both
 * listener links are cleared when the view is destroyed or the fragment detaches.
 */
package app.folderselector;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.ui.folders.EmptyRecyclerView;
import com.fenrilix.procloud.R;

import app.ui.MessageHelper;
import app.ui.ViewInflater;

public final class ShareSelectFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ShareListAdapter.Listener {

    /**
     * Loader id checked in every loader callback; callbacks for other ids are ignored.
     */
    private static final int SHARE_SELECT_LOADER = 918812;

    /**
     * Column order matters: SharesCursorColumns holds the index of each entry, so reordering this
     * array means changing those constants too.
     */
    public static final String[] SHARE_PROJECTION = {
            "_id",                      /*  0  */
            "share_name",               /*  1  */
            "share_id",                 /*  2  */
            "sync",                     /*  3  */
            "status",                   /*  4  */
            "share_type",               /*  5  */
            "subshare_internal_name",   /*  6  */
            "acl_type",                 /*  7 */
            "parent_share_id",          /*  8 */
            "company_name",             /*  9 */
    };

    public ShareListAdapter adapter;
    public EmptyRecyclerView recyclerView;
    /**
     * Empty view shown by the share list when the cursor has no rows.
     */
    public ConstraintLayout emptySharesConstraintLayout;
    public ConstraintLayout emptySearchLayout;
    public ShareSelectionListener listener;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case SHARE_SELECT_LOADER:
                // All shares with no filter, ordered by name without regard to case.
                return new CursorLoader(requireActivity(), ProviderContract.SharesUris.uri,
                        SHARE_PROJECTION, null, null, "share_name COLLATE NOCASE ASC");
            default:
                // Any other id gets a CursorLoader with no URI set.
                return new CursorLoader(requireActivity());
        }
    }

    public final void attachAdapter() {
        // Reattaches the share adapter only when another adapter, or none, is set, and restores
        // the share list's empty view; ActionClickListener calls this when a search is cancelled.
        if (!(recyclerView.getAdapter() instanceof ShareListAdapter)) {
            recyclerView.setAdapter(adapter);
            recyclerView.setEmptyView(emptySharesConstraintLayout);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case SHARE_SELECT_LOADER:
                adapter.swapCursor(null);
                break;
            default:
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The host activity must implement ShareSelectionListener; otherwise attaching fails with
        // a ClassCastException whose message names the host.
        try {
            listener = (ShareSelectionListener) activity;
        } catch (final ClassCastException exception) {
            throw new ClassCastException(MessageHelper.joinMessage(activity, " must implement OnFolderOpenedListener"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = ViewInflater.inflate(inflater, "inflater", R.layout.fragment_share_select, container, false, "inflater.inflate(R.layou\u2026select, container, false)");

        View findViewById = rootView.findViewById(R.id.emptySharesConstraintLayout);
        emptySharesConstraintLayout = (ConstraintLayout) findViewById;

        View findViewById2 = rootView.findViewById(R.id.emptySearchConstraintLayout);
        emptySearchLayout = (ConstraintLayout) findViewById2;

        View findViewById3 = rootView.findViewById(R.id.folder_list);
        recyclerView = (EmptyRecyclerView) findViewById3;
        recyclerView.setEmptyView(emptySharesConstraintLayout);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setClipToPadding(false);

        // 100 dp of bottom padding converted to pixels, for example 200 px at density 2.0; with
        // clipping off, rows can scroll into that space.
        recyclerView.setPadding(0, 0, 0,
                (int) (100 * requireActivity().getResources().getDisplayMetrics().density));

        this.adapter = new ShareListAdapter(requireActivity());
        // The adapter reports picks to this fragment, which forwards them in onShareSelected.
        this.adapter.listener = this;

        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final Cursor cursor = (Cursor)data;

        switch (loader.getId()) {
            case SHARE_SELECT_LOADER:
                adapter.swapCursor(cursor);
                break;
            default:
        }
    }

    @Override
    public void onDestroyView() {
        // Breaks the adapter's link back to this fragment once its view is gone.
        adapter.listener = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    /**
     * Positions of the columns in SHARE_PROJECTION, read by ShareListAdapter.
     */
    static interface SharesCursorColumns {

        public static final int id = 0;

        public static final int shareName = 1;

        public static final int shareInternalName = 2;

        public static final int syncFlag = 3;

        public static final int status = 4;

        public static final int shareType = 5;

        public static final int subshareInternalName = 6;

        public static final int downloaded = 7;

        public static final int shareParentId = 8;

        public static final int companyName = 9;
    }

    /********************************
     *     Action Click Handlers    *
     ********************************/
    @Override
    public void onShareSelected(String shareId, String parentId, String shareName) {
        // Picks arriving after onDetach are dropped, because the host listener is null by then.
        if (this.listener != null) {
            this.listener.openSubFolder(shareId, parentId, shareName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting rather than initializing runs the query again on every resume, so the list
        // shows changes made while the fragment was not resumed.
        LoaderManager.getInstance(this).restartLoader(SHARE_SELECT_LOADER, null, this);
    }
}
