package app.uploadqueue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.n_2;
import androidx.fragment.app.q_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c2.f_2;

import app.ui.InflaterUtils;

import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.ui.folders.EmptyRecyclerView;
import com.fenrilix.procloud.R;

/**
 * Lists the upload queue through loader id 7689. That id must match in B, X and L.
 */
public final class UploadQueueFragment extends n_2 implements u0.a_2.a_3 {
    public UploadQueueAdapter adapter;
    public ConstraintLayout emptyLayout;
    public EmptyRecyclerView recyclerView;

    @Override
    public void L(v0.c_2 loader) {
        f_2.e(loader, "loader");
        // Callbacks for other loader ids are ignored.
        if (loader.a != 7689) {
            return;
        }
        UploadQueueAdapter uploadAdapter = this.adapter;
        if (uploadAdapter != null) {
            // On reset the adapter drops its cursor, so the list stops reading it.
            uploadAdapter.swapCursor(null);
        } else {
            f_2.i("adapter");
            throw null;
        }
    }

    @Override
    public void X(v0.c_2 c_, Object data) {
        Cursor cursor = (Cursor) data;
        f_2.e(c_, "loader");
        f_2.e(cursor, "data");
        if (c_.a == 7689) {
            UploadQueueAdapter queueAdapter = this.adapter;
            if (queueAdapter != null) {
                // Each finished load replaces the adapter's cursor.
                queueAdapter.swapCursor(cursor);
            } else {
                f_2.i("adapter");
                throw null;
            }
        }
    }

    @Override
    public View V(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = InflaterUtils.inflate(inflater, "inflater", R.layout.fragment_upload_queue, container, false,
                "inflater.inflate(R.layou…_queue, container, false)");
        View emptyView = view.findViewById(R.id.emptyUploadsConstraintLayout);
        f_2.d(emptyView, "view.findViewById(R.id.e…yUploadsConstraintLayout)");
        this.emptyLayout = (ConstraintLayout) emptyView;
        View listView = view.findViewById(R.id.recyclerView);
        f_2.d(listView, "view.findViewById(R.id.recyclerView)");
        EmptyRecyclerView emptyRecyclerView = this.recyclerView = (EmptyRecyclerView) listView;
        ConstraintLayout constraintLayout = this.emptyLayout;
        if (constraintLayout == null) {
            f_2.i("emptyUploadsConstraintLayout");
            throw null;
        }
        // The empty-uploads layout is handed to the list as its empty view.
        emptyRecyclerView.setEmptyView(constraintLayout);
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            f_2.i("recyclerView");
            throw null;
        }
        // With clipping off, rows scroll through the top and bottom padding instead of being cut
        // at its edge.
        recyclerView.setClipToPadding(false);
        EmptyRecyclerView paddedView = this.recyclerView;
        if (paddedView == null) {
            f_2.i("recyclerView");
            throw null;
        }
        // Padding is 14dp top and 100dp bottom, converted to pixels and truncated. At density 2.0
        // that gives 28px and 200px.
        int paddingTop = (int) (14 * n0().getResources().getDisplayMetrics().density);
        paddedView.setPadding(0, paddingTop, 0, (int) (100 * n0().getResources().getDisplayMetrics().density));
        EmptyRecyclerView managedView = this.recyclerView;
        if (managedView == null) {
            f_2.i("recyclerView");
            throw null;
        }
        managedView.setLayoutManager(new LinearLayoutManager(o()));
        // The adapter only exists once the view is built. The load callbacks depend on it, and the
        // loader is started later in d0.
        UploadQueueAdapter queueAdapter = this.adapter = new UploadQueueAdapter(n0());
        EmptyRecyclerView adaptedView = this.recyclerView;
        if (adaptedView == null) {
            f_2.i("recyclerView");
            throw null;
        }
        adaptedView.setAdapter(queueAdapter);
        return view;
    }

    /**
     * Starts the queue loader once the view, and so the adapter, already exist.
     */
    @Override
    public void d0() {
        this.F = true;
        // Start the loader for the upload queue
        u0.a_2.b(this).d(7689, null, this);
    }

    @Override
    public v0.c_2<Cursor> B(int i, Bundle bundle) {
        // Any other id gets a loader with no query.
        if (i != 7689) {
            q_2 activity = n0();
            return new v0.b_2(activity);
        }
        q_2 activity = n0();
        Uri uri = ProviderContract.DownloadsUris.uri;
        String[] projection = PROJECTION;
        // Rows sort by priority, and ties fall back to _id, so equal-priority rows keep a stable
        // order between loads.
        return new v0.b_2(activity, uri, projection, null, null, "priority ASC, _id ASC");
    }

    /**
     * The column order is relied on by UploadQueueAdapter, which reads columns 1 to 3 by position.
     */
    public static final String[] PROJECTION = {"_id", "internal_name", "public_name", "file_size"};
}
