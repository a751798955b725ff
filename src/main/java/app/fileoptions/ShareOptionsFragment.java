/*
 * Shows a share's name, sync state and size, filled in by two loaders that onResume restarts on
 * every resume. A CursorLoader with id 67571 reads the share's name and sync columns from the
 * shares content URI and updates the name, sync icon and sync label. A ShareInfoLoader with id
 * 13091 computes the size off the main thread. Both take the share id from the fragment arguments
 * under "shareId", and the host activity must implement ShareOptionsFragmentListener.
 */
package app.fileoptions;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.events.dispatch.MediaFileManager;
import app.files.util.ManagedShareQueries;
import app.ui.CancelClickListener;
import app.ui.MessageHelper;
import app.ui.ViewInflater;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.procloud.R;

public final class ShareOptionsFragment extends Fragment {
    public ImageView syncStatusImageView;
    public TextView shareNameTextView;
    public TextView sizeTextView;
    /**
     * Set as a side effect of creating the cursor loader, so it stays null until onResume has
     * started that loader.
     */
    public String shareId;
    /**
     * Copied from the share's sync column on each cursor load, and false until then, matching the
     * default cloud label.
     */
    public boolean syncEnabled;
    public ShareOptionsFragmentListener listener;
    public TextView syncStatusTextView;

    /**
     * Carries the ShareInfoLoader result to the UI callback, where sizeBytes is formatted for
     * display.
     */
    public static final class ShareInfo {
        public long sizeBytes;
    }

    /**
     * Loads information about a share.
     */
    public static final class ShareInfoLoader extends AsyncTaskLoader<ShareInfo> {

        /**
         * loadInBackground runs on a worker thread only after forceLoad, because AsyncTaskLoader
         * does not start itself; onResume makes that call.
         */
        public ShareInfoLoader(Context context, String shareID) {
            super(context);
            this.shareId = shareID;

        }

        public final String shareId;

       @Override
        public ShareInfo loadInBackground() {
            ShareInfo shareInfo = new ShareInfo();

            // Sums every row of the share, downloaded or not (sub-shares through their parent).
            shareInfo.sizeBytes = ManagedShareQueries.getShareDownloadedSize(getContext(), shareId);

            return shareInfo;
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host is cast once here. A host without ShareOptionsFragmentListener fails to attach
        // with a ClassCastException.
        Intrinsics.checkNotNullParameter(context, "activity");
        super.onAttach(context);
        try {
            this.listener = (ShareOptionsFragmentListener) context;
        } catch(ClassCastException unused) {
            throw new ClassCastException(MessageHelper.joinMessage(context, " must implement ShareOptionsFragmentListener"));
        }
    }

    public interface ShareOptionsFragmentListener {
        void onCloseRequested();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = ViewInflater.inflate(layoutInflater, "inflater", R.layout.fragment_share_options, viewGroup, false,
                "inflater.inflate(R.layou…ptions, container, false)");
        View findViewById = view.findViewById(R.id.shareNameTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.shareNameTextView)");
        this.shareNameTextView = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.syncStatusImageView);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.syncStatusImageView)");
        this.syncStatusImageView = (ImageView) findViewById2;
        View findViewById3 = view.findViewById(R.id.sizeTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.sizeTextView)");
        this.sizeTextView = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.syncStatusTextViewValue);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.syncStatusTextViewValue)");
        TextView textView = (TextView) findViewById4;
        // Starts on the cloud label, so the view reads as not synced until the cursor load says
        // otherwise.
        this.syncStatusTextView = textView;
        textView.setText(R.string.cloud);
        view.findViewById(R.id.cancelButton).setOnClickListener(new CancelClickListener(this));
        return view;
    }

    public final LoaderManager.LoaderCallbacks<Cursor> shareCursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Any id other than 67571 gets a CursorLoader with no URI. This fragment only requests
            // 67571 with these callbacks.
            if (id == 67571) {
                // requireArguments throws if no arguments were set. The id read here also becomes
                // the path segment appended to the shares URI below.
                shareId = requireArguments().getString("shareId");
                String realName = "share_name";
                // Column order matters: onLoadFinished reads index 0 as the name and index 1 as
                // the sync flag.
                String[] projection = {realName, "sync"};
                Context context = requireActivity();
                Uri uri = ProviderContract.SharesUris.uri;

                return new CursorLoader(context, uri.buildUpon().appendPath(shareId).build(), projection, null, null, null);
            } else {
                return new CursorLoader(requireActivity());
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            Intrinsics.checkNotNullParameter(loader, "loader");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Cursor data2 = data;
            Intrinsics.checkNotNullParameter(loader, "loader");
            Intrinsics.checkNotNullParameter(data2, "data");

            if (loader.getId() != 67571) {
                return;
            }

            // Only the first row is used. An empty cursor leaves the views as they were, cloud
            // label included.
            if (data2.moveToNext()) {
                String shareName = data2.getString(0);
                // Any non-zero sync value counts as enabled. The flag drives three views: level 1
                // or 0 on the icon, always-available or cloud text, and teal or brand colour.
                ShareOptionsFragment.this.syncEnabled = data2.getInt(1) != 0;
                ShareOptionsFragment.this.shareNameTextView.setText((CharSequence)shareName);
                ShareOptionsFragment.this.syncStatusImageView.setImageLevel(ShareOptionsFragment.this.syncEnabled ? 1 : 0);
                ShareOptionsFragment.this.syncStatusTextView.setText(ShareOptionsFragment.this.syncEnabled ? R.string.always_available : R.string.cloud);
                ShareOptionsFragment.this.syncStatusTextView.setTextColor(ShareOptionsFragment.this.syncEnabled
                        ? ShareOptionsFragment.this.getResources().getColor(R.color.teal600)
                        : ShareOptionsFragment.this.getResources().getColor(R.color.branded_main));
            }
        }
    };

    public final LoaderManager.LoaderCallbacks<ShareInfo> shareInfoCallbacks = new LoaderManager.LoaderCallbacks<ShareInfo>() {
        @Override
        public Loader<ShareInfo> onCreateLoader(int id, Bundle bundle) {
            // Unlike the cursor callbacks, this ignores the loader id and the passed Bundle and
            // rereads the arguments. checkNotNull throws if the "shareId" key is missing.
            String shareId = requireArguments().getString("shareId");
            Context context = ShareOptionsFragment.this.requireActivity();
            Intrinsics.checkNotNull(shareId);
            return new ShareInfoLoader(context, shareId);
        }

        @Override
        public void onLoadFinished(Loader<ShareInfo> loader, ShareInfo info) {
            Intrinsics.checkNotNullParameter(loader, "loader");
            Intrinsics.checkNotNullParameter(info, "data");

            // Runs on the main thread after loadInBackground. sizeTextView is already set, because
            // the loader starts in onResume, after onCreateView.
            ShareOptionsFragment.this.sizeTextView.setText(MediaFileManager.instance.formatSize(info.sizeBytes));
        }

        @Override
        public void onLoaderReset(Loader<ShareInfo> loader) {
            Intrinsics.checkNotNullParameter(loader, "loader");
        }
    };

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader replaces any existing loader with that id, so each resume queries again.
        // The CursorLoader starts on its own, while the AsyncTaskLoader needs the forceLoad that
        // follows.
        LoaderManager.getInstance(this).restartLoader(67571, getArguments(), this.shareCursorCallbacks);
        LoaderManager.getInstance(this).restartLoader(13091, getArguments(), this.shareInfoCallbacks).forceLoad();
    }
}
