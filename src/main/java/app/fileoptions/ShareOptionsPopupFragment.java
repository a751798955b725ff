/*
 * Popup of actions for one share, built from the id, name and always-available flag passed to its
 * constructor. onCreateView fills in the name and the toggle label and attaches a
 * ShareOptionsClickListener to the overlay, details, toggle and cancel views. onResume starts a
 * ShareSizeLoader whose result fills in the size line. Taps go to the host through
 * ShareOptionsPopupFragmentListener, which the host must implement and which the fragment holds
 * only from attach to detach.
 */
package app.fileoptions;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import app.base.ui.DismissListener;
import app.events.dispatch.MediaFileManager;
import app.files.util.ManagedShareQueries;
import app.ui.MessageHelper;
import app.ui.ViewInflater;
import com.fenrilix.procloud.R;

/**
 * Displays several options related to a share and allows the user to select one.
 */
public final class ShareOptionsPopupFragment extends Fragment {
    public ShareOptionsPopupFragmentListener listener;
    public final String shareId;
    public final String shareName;
    public final boolean alwaysAvailable;
    public TextView shareSizeTextView;
    /**
     * Built in the constructor so it can capture shareId; onResume hands it to the loader manager.
     */
    public final LoaderManager.LoaderCallbacks<Long> sizeLoaderCallbacks;

    /**
     * Loads the share size.
     */
    public static final class ShareSizeLoader extends AsyncTaskLoader<Long> {

        /**
         * The check throws on a null id, so a loader never runs a size query without one.
         */
        public ShareSizeLoader(Context context, String shareID) {
            super(context);
            Intrinsics.checkNotNullParameter(shareID, "shareId");
            this.shareId = shareID;
        }

        public final String shareId;

       /**
        * Runs on a worker thread once forceLoad is called, which onResume does.
        */
       @Override
        public Long loadInBackground() {
            return ManagedShareQueries.getShareDownloadedSize(getContext(), this.shareId);
        }
    }

    public ShareOptionsPopupFragment(String shareId, String shareName, boolean alwaysAvailable) {
        Intrinsics.checkNotNullParameter(shareId, "shareId");
        Intrinsics.checkNotNullParameter(shareName, "shareName");

        this.shareId = shareId;
        this.shareName = shareName;
        this.alwaysAvailable = alwaysAvailable;
        this.sizeLoaderCallbacks = new LoaderManager.LoaderCallbacks<Long>() {
            @Override
            public Loader<Long> onCreateLoader(int id, Bundle args) {
                return new ShareSizeLoader(requireActivity(), shareId);
            }

            @Override
            public void onLoaderReset(Loader<Long> loader) {
                Intrinsics.checkNotNullParameter(loader, "loader");
            }

            @Override
            public void onLoadFinished(Loader<Long> loader, Long data) {
                // shareSizeTextView is set by this point, because the loader is started in
                // onResume, after onCreateView.
                long size = data;
                Intrinsics.checkNotNullParameter(loader, "loader");
                shareSizeTextView.setText((CharSequence)MediaFileManager.instance.formatSize(size));
            }
        };
    }

    /**
     * Adds the popup's two share actions to DismissListener's onDismiss, which the overlay and
     * cancel taps use.
     */
    public interface ShareOptionsPopupFragmentListener extends DismissListener {
        public void onAlwaysAvailableChanged(String shareId, boolean alwaysAvailable);
        public void onShowDetails(String shareId);
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "activity");
        super.onAttach(context);

        try {
            listener = (ShareOptionsPopupFragmentListener)context;
        } catch(ClassCastException unused) {
            throw new ClassCastException(MessageHelper.joinMessage(context, " must implement ShareOptionsPopupFragmentListener"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = ViewInflater.inflate(layoutInflater, "inflater", R.layout.fragment_share_options_popup, viewGroup,
                false, "inflater.inflate(R.layou…_popup, container, false)");
        // Codes follow ShareOptionsClickListener's switch: 0 here and 3 on cancel both dismiss, 1
        // shows details, and 2 toggles always-available.
        view.findViewById(R.id.overlayConstraintLayout).setOnClickListener(new ShareOptionsClickListener(this, 0));


        View findViewById = view.findViewById(R.id.shareNameTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.shareNameTextView)");
        ((TextView)findViewById).setText((CharSequence)shareName);

        View findViewById2 = view.findViewById(R.id.shareSizeTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.shareSizeTextView)");
        shareSizeTextView = (TextView) findViewById2;

        view.findViewById(R.id.showDetailsTextView).setOnClickListener(new ShareOptionsClickListener(this, 1));

        View findViewById3 = view.findViewById(R.id.alwaysAvailableTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.alwaysAvailableTextView)");
        TextView alwaysAvailableTextView = (TextView)findViewById3;
        // The label names the action a tap would take, so it offers removal when the share is
        // already always available. The click passes the current flag unchanged.
        if (this.alwaysAvailable) {
            alwaysAvailableTextView.setText((CharSequence)this.getString(R.string.remove_always_available_2));
        } else {
            alwaysAvailableTextView.setText((CharSequence)this.getString(R.string.always_available_2));
        }

        alwaysAvailableTextView.setOnClickListener(new ShareOptionsClickListener(this, 2));

        view.findViewById(R.id.cancelTextView).setOnClickListener(new ShareOptionsClickListener(this, 3));
        return view;
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader replaces any earlier size load, and forceLoad is needed because an
        // AsyncTaskLoader does not start itself. getArguments is passed, but onCreateLoader does
        // not read it.
        LoaderManager.getInstance(this).restartLoader(234, getArguments(), this.sizeLoaderCallbacks).forceLoad();
    }
}
