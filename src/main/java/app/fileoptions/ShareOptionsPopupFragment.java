package app.fileoptions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.n_2;
import app.base.ui.DismissListener;
import app.events.dispatch.MediaFileManager;
import app.files.util.ManagedShareQueries;
import app.ui.MessageHelper;
import app.ui.ViewInflater;
import com.fenrilix.procloud.R;

/**
 * Displays several options related to a share and allows the user to select one.
 */
public final class ShareOptionsPopupFragment extends n_2 {
    public ShareOptionsPopupFragmentListener listener;
    public final String shareId;
    public final String shareName;
    public final boolean alwaysAvailable;
    public TextView shareSizeTextView;
    public final u0.a_2.a_3<Long> sizeLoaderCallbacks;

    /**
     * Loads the share size.
     */
    public static final class ShareSizeLoader extends v0.a_2<Long> {

        public ShareSizeLoader(Context context, String shareID) {
            super(context);
            c2.f_2.e(shareID, "shareId");
            this.shareId = shareID;
        }

        public final String shareId;

       @Override
        public Long k() {
            return ManagedShareQueries.getShareSize(this.c, this.shareId);
        }
    }

    /**
     * Both strings must be non-null. All three values are fixed for the life of the popup, so the
     * always-available label reflects the state at creation.
     */
    public ShareOptionsPopupFragment(String shareId, String shareName, boolean alwaysAvailable) {
        c2.f_2.e(shareId, "shareId");
        c2.f_2.e(shareName, "shareName");

        this.shareId = shareId;
        this.shareName = shareName;
        this.alwaysAvailable = alwaysAvailable;
        // These callbacks use the shareId passed to the constructor, not the fragment arguments.
        this.sizeLoaderCallbacks = new u0.a_2.a_3<Long>() {
            @Override
            public v0.c_2<Long> B(int id, Bundle args) {
                return new ShareSizeLoader(n0(), shareId);
            }

            @Override
            public void L(v0.c_2<Long> loader) {
                c2.f_2.e(loader, "loader");
            }

            @Override
            public void X(v0.c_2<Long> loader, Long data) {
                // Unboxing means a null size result throws a NullPointerException.
                long size = data;
                c2.f_2.e(loader, "loader");
                shareSizeTextView.setText((CharSequence)MediaFileManager.instance.formatSize(size));
            }
        };
    }

    public interface ShareOptionsPopupFragmentListener extends DismissListener {
        public void onAlwaysAvailableChanged(String shareId, boolean alwaysAvailable);
        public void onShowDetails(String shareId);
    }

    @Override
    public void T(Context context) {
        c2.f_2.e(context, "activity");
        super.T(context);

        try {
            listener = (ShareOptionsPopupFragmentListener)context;
        } catch(ClassCastException unused) {
            throw new ClassCastException(MessageHelper.joinMessage(context, " must implement ShareOptionsPopupFragmentListener"));
        }
    }

    @Override
    public View V(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = ViewInflater.inflate(layoutInflater, "inflater", R.layout.fragment_share_options_popup, viewGroup,
                false, "inflater.inflate(R.layou…_popup, container, false)");
        // Tapping the overlay outside the options dismisses, the same as cancel.
        view.findViewById(R.id.overlayConstraintLayout).setOnClickListener(new ShareOptionsClickListener(this, 0));


        View findViewById = view.findViewById(R.id.shareNameTextView);
        c2.f_2.d(findViewById, "view.findViewById(R.id.shareNameTextView)");
        ((TextView)findViewById).setText((CharSequence)shareName);

        View findViewById2 = view.findViewById(R.id.shareSizeTextView);
        c2.f_2.d(findViewById2, "view.findViewById(R.id.shareSizeTextView)");
        shareSizeTextView = (TextView) findViewById2;

        view.findViewById(R.id.showDetailsTextView).setOnClickListener(new ShareOptionsClickListener(this, 1));

        View findViewById3 = view.findViewById(R.id.alwaysAvailableTextView);
        c2.f_2.d(findViewById3, "view.findViewById(R.id.alwaysAvailableTextView)");
        TextView alwaysAvailableTextView = (TextView)findViewById3;
        // True shows the remove label and false the add label. The tap handler passes the same
        // flag on to the listener.
        if (this.alwaysAvailable) {
            alwaysAvailableTextView.setText((CharSequence)this.J(R.string.remove_always_available_2));
        } else {
            alwaysAvailableTextView.setText((CharSequence)this.J(R.string.always_available_2));
        }

        alwaysAvailableTextView.setOnClickListener(new ShareOptionsClickListener(this, 2));

        view.findViewById(R.id.cancelTextView).setOnClickListener(new ShareOptionsClickListener(this, 3));
        return view;
    }

    @Override
    public void Z() {
        // The host reference is cleared so nothing here holds it after this point.
        this.listener = null;
        this.F = true;
    }

    @Override
    public void d0() {
        this.F = true;
        // The size callbacks ignore the loader id, so 234 is not checked anywhere else.
        u0.a_2.b(this).d(234, i, this.sizeLoaderCallbacks).d();
    }
}
