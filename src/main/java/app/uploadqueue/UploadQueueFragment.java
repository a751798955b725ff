/*
 * Loads the upload queue from the content provider and shows it in a list with an empty-state
 * view. onCreateView builds the list, its padding and the adapter, and onResume restarts loader
 * 7689. onCreateLoader queries the provider with PROJECTION, sorted by priority and then _id.
 * onLoadFinished and onLoaderReset pass the cursor, or null, to the adapter, so the adapter must
 * exist before the loader delivers, which onCreateView running before onResume provides.
 */
package app.uploadqueue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import app.ui.ViewInflater;

import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.ui.folders.EmptyRecyclerView;
import com.fenrilix.procloud.R;

public final class UploadQueueFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * These three fields are set only in onCreateView; any read before that throws an
     * UninitializedPropertyAccessException through Intrinsics rather than returning null.
     */
    public UploadQueueAdapter adapter;
    public ConstraintLayout emptyLayout;
    public EmptyRecyclerView recyclerView;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Intrinsics.checkNotNullParameter(loader, "loader");
        // Only loader 7689 belongs to this list; callbacks for any other id are ignored.
        if (loader.getId() != 7689) {
            return;
        }
        UploadQueueAdapter uploadAdapter = this.adapter;
        if (uploadAdapter != null) {
            // Swapping in null makes the adapter drop the cursor the loader is about to close, so
            // getItemCount returns 0 instead of reading a closed cursor.
            uploadAdapter.swapCursor(null);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
            throw null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> c_, Cursor data) {
        Cursor cursor = (Cursor) data;
        Intrinsics.checkNotNullParameter(c_, "loader");
        Intrinsics.checkNotNullParameter(cursor, "data");
        if (c_.getId() == 7689) {
            UploadQueueAdapter queueAdapter = this.adapter;
            if (queueAdapter != null) {
                queueAdapter.swapCursor(cursor);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
                throw null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = ViewInflater.inflate(inflater, "inflater", R.layout.fragment_upload_queue, container, false,
                "inflater.inflate(R.layou…_queue, container, false)");
        View emptyView = view.findViewById(R.id.emptyUploadsConstraintLayout);
        Intrinsics.checkNotNullExpressionValue(emptyView, "view.findViewById(R.id.e…yUploadsConstraintLayout)");
        this.emptyLayout = (ConstraintLayout) emptyView;
        View listView = view.findViewById(R.id.recyclerView);
        Intrinsics.checkNotNullExpressionValue(listView, "view.findViewById(R.id.recyclerView)");
        EmptyRecyclerView emptyRecyclerView = this.recyclerView = (EmptyRecyclerView) listView;
        ConstraintLayout constraintLayout = this.emptyLayout;
        if (constraintLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("emptyUploadsConstraintLayout");
            throw null;
        }
        // The empty-state layout is handed to the list so it can be shown when the queue has no
        // rows.
        emptyRecyclerView.setEmptyView(constraintLayout);
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
            throw null;
        }
        // With clipping off, rows scroll through the padding area instead of being cut at its
        // edge.
        recyclerView.setClipToPadding(false);
        EmptyRecyclerView paddedView = this.recyclerView;
        if (paddedView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
            throw null;
        }
        // Display-independent pixels are converted to pixels by density, and the int cast
        // truncates. At a density of 2.0 the top padding is 28 px and the bottom 200 px; at 1.5
        // they are 21 px and 150 px.
        int paddingTop = (int) (14 * requireActivity().getResources().getDisplayMetrics().density);
        paddedView.setPadding(0, paddingTop, 0, (int) (100 * requireActivity().getResources().getDisplayMetrics().density));
        EmptyRecyclerView managedView = this.recyclerView;
        if (managedView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
            throw null;
        }
        managedView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is created here, before onResume starts the loader, so onLoadFinished never
        // finds it unset.
        UploadQueueAdapter queueAdapter = this.adapter = new UploadQueueAdapter(requireActivity());
        EmptyRecyclerView adaptedView = this.recyclerView;
        if (adaptedView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
            throw null;
        }
        adaptedView.setAdapter(queueAdapter);
        return view;
    }

    /**
     * restartLoader discards any earlier loader with this id and runs a fresh query on every
     * resume, with the results delivered to this fragment's callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Start the loader for the upload queue
        LoaderManager.getInstance(this).restartLoader(7689, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Any other id gets a CursorLoader built with only a context: no URI and no projection.
        if (i != 7689) {
            FragmentActivity activity = requireActivity();
            return new CursorLoader(activity);
        }
        FragmentActivity activity = requireActivity();
        Uri uri = ProviderContract.DownloadsUris.uri;
        String[] projection = PROJECTION;
        // Rows are ordered by priority and then by ascending _id, so rows with equal priority keep
        // a stable order.
        return new CursorLoader(activity, uri, projection, null, null, "priority ASC, _id ASC");
    }

    /**
     * The adapter reads these columns by index, so reordering this array changes what it shows as
     * name, size and internal key.
     */
    public static final String[] PROJECTION = {"_id", "internal_name", "public_name", "file_size"};
}
