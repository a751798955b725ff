package app.fileoptions;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.n_2;
import app.events.dispatch.MediaFileManager;
import app.files.util.ManagedShareQueries;
import app.ui.CancelClickListener;
import app.ui.MessageHelper;
import app.ui.ViewInflater;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.procloud.R;

/**
 * Shows a share's name, sync state and size. Name and sync come from a cursor over the shares
 * provider URI; size comes from a separate ShareInfoLoader.
 */
public final class ShareOptionsFragment extends n_2 {
    public ImageView syncStatusImageView;
    public TextView shareNameTextView;
    public TextView sizeTextView;
    public String shareId;
    public boolean syncEnabled;
    public ShareOptionsFragmentListener listener;
    public TextView syncStatusTextView;

    public static final class ShareInfo {
        public long sizeBytes;
    }

    /**
     * Loads information about a share.
     */
    public static final class ShareInfoLoader extends v0.a_2<ShareInfo> {

        public ShareInfoLoader(Context context, String shareID) {
            super(context);
            this.shareId = shareID;

        }

        public final String shareId;

       @Override
        public ShareInfo k() {
            ShareInfo shareInfo = new ShareInfo();

            // The share is prepared before its size is queried, both for the same share id.
            ManagedShareQueries.prepareShare(this.c, shareId);
            shareInfo.sizeBytes = ManagedShareQueries.getShareSize(this.c, shareId);

            return shareInfo;
        }
    }

    @Override
    public void T(Context context) {
        c2.f_2.e(context, "activity");
        super.T(context);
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
    public View V(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = ViewInflater.inflate(layoutInflater, "inflater", R.layout.fragment_share_options, viewGroup, false,
                "inflater.inflate(R.layou…ptions, container, false)");
        View findViewById = view.findViewById(R.id.shareNameTextView);
        c2.f_2.d(findViewById, "view.findViewById(R.id.shareNameTextView)");
        this.shareNameTextView = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.syncStatusImageView);
        c2.f_2.d(findViewById2, "view.findViewById(R.id.syncStatusImageView)");
        this.syncStatusImageView = (ImageView) findViewById2;
        View findViewById3 = view.findViewById(R.id.sizeTextView);
        c2.f_2.d(findViewById3, "view.findViewById(R.id.sizeTextView)");
        this.sizeTextView = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.syncStatusTextViewValue);
        c2.f_2.d(findViewById4, "view.findViewById(R.id.syncStatusTextViewValue)");
        TextView textView = (TextView) findViewById4;
        this.syncStatusTextView = textView;
        // Default label until the cursor delivers a row. It stays if the share row is missing.
        textView.setText(R.string.cloud);
        view.findViewById(R.id.cancelButton).setOnClickListener(new CancelClickListener(this));
        return view;
    }

    public final u0.a_2.a_3<Cursor> shareCursorCallbacks = new u0.a_2.a_3<Cursor>() {
        @Override
        public v0.c_2<Cursor> B(int id, Bundle args) {
            // This id must match the one used when the loaders start and the one checked when
            // results arrive.
            if (id == 67571) {
                shareId = o0().getString("shareId");
                String realName = "share_name";
                // Column order matters: the result handler reads the name at index 0 and the sync
                // flag at index 1.
                String[] strArr = {realName, "sync"};
                Context n0 = n0();
                Uri uri = ProviderContract.SharesUris.uri;

                return new v0.b_2(n0, uri.buildUpon().appendPath(shareId).build(), strArr, (String)null, (String[])null, (String)null);
            } else {
                return new v0.b_2(n0());
            }
        }

        @Override
        public void L(v0.c_2<Cursor> cVar) {
            c2.f_2.e(cVar, "loader");
        }

        @Override
        public void X(v0.c_2<Cursor> loader, Cursor data) {
            Cursor data2 = data;
            c2.f_2.e(loader, "loader");
            c2.f_2.e(data2, "data");

            // Results from any other loader are ignored here.
            if (loader.a != 67571) {
                return;
            }

            // Only the first row is used. An empty cursor leaves the defaults set when the view
            // was built.
            if (data2.moveToNext()) {
                String shareName = data2.getString(0);
                // Any nonzero value counts as enabled, giving image level 1, the always-available
                // label and teal text. Zero gives level 0, the cloud label and the branded color.
                ShareOptionsFragment.this.syncEnabled = data2.getInt(1) != 0;
                ShareOptionsFragment.this.shareNameTextView.setText((CharSequence)shareName);
                ShareOptionsFragment.this.syncStatusImageView.setImageLevel(ShareOptionsFragment.this.syncEnabled ? 1 : 0);
                ShareOptionsFragment.this.syncStatusTextView.setText(ShareOptionsFragment.this.syncEnabled ? R.string.always_available : R.string.cloud);
                ShareOptionsFragment.this.syncStatusTextView.setTextColor(ShareOptionsFragment.this.syncEnabled
                        ? ShareOptionsFragment.this.F().getColor(R.color.teal600)
                        : ShareOptionsFragment.this.F().getColor(R.color.branded_main));
            }
        }
    };

    public final u0.a_2.a_3<ShareInfo> shareInfoCallbacks = new u0.a_2.a_3<ShareInfo>() {
        @Override
        public v0.c_2<ShareInfo> B(int id, Bundle bundle) {
            // The share id is read from the fragment arguments under the key "shareId", the same
            // key the cursor loader uses.
            String shareId = o0().getString("shareId");
            Context context = ShareOptionsFragment.this.n0();
            c2.f_2.c(shareId);
            return new ShareInfoLoader(context, shareId);
        }

        @Override
        public void X(v0.c_2<ShareInfo> loader, ShareInfo info) {
            c2.f_2.e(loader, "loader");
            c2.f_2.e(info, "data");

            ShareOptionsFragment.this.sizeTextView.setText(MediaFileManager.instance.formatSize(info.sizeBytes));
        }

        @Override
        public void L(v0.c_2<ShareInfo> loader) {
            c2.f_2.e(loader, "loader");
        }
    };

    @Override
    public void Z() {
        this.listener = null;
        F = true;
    }

    @Override
    public void d0() {
        F = true;
        // The two loaders use distinct ids, 67571 and 13091. Only 67571 is checked by id inside
        // its callbacks.
        u0.a_2.b(this).d(67571, i, this.shareCursorCallbacks);
        u0.a_2.b(this).d(13091, i, this.shareInfoCallbacks).d();
    }
}
