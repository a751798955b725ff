/*
 * Shows the locked-file banner and wires its close icon to a CancelClickListener for this
 * fragment. The host activity must implement Dismissable and is held only between attach and
 * detach.
 */
package app.fileoptions;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.base.ui.BaseFragment;
import app.base.ui.Dismissable;
import app.ui.CancelClickListener;
import app.ui.MessageHelper;
import com.fenrilix.procloud.R;

public final class LockedFileBannerFragment extends BaseFragment {
    public Dismissable listener;

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // The cast is checked at attach time, so a host without Dismissable fails at once with a
        // ClassCastException, not later when the listener is used.
        try {
            this.listener = (Dismissable) context;
        } catch (ClassCastException unused) {
            throw new ClassCastException(MessageHelper.joinMessage(context, " must implement BannerListener"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        View view = layoutInflater.inflate(R.layout.fragment_locked_file_banner, viewGroup, false);
        // The close icon must exist in the layout, or the null check throws before any click
        // listener is set.
        View findViewById = view.findViewById(R.id.cancelImageView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.cancelImageView)");
        ((ImageView) findViewById).setOnClickListener(new CancelClickListener(this));
        return view;
    }

    @Override
    public void onDetach() {
        // Cleared before the superclass detach, so the fragment keeps no reference to a host it
        // has left.
        this.listener = null;
        super.onDetach();
    }
}
