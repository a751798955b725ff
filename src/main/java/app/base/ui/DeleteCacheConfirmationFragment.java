/*
 * Shows a confirmation popup with an overlay, an OK button and a cancel button, and reports the
 * user's answer to the hosting activity. onAttach casts the host context to
 * DeleteCacheConfirmationListener and keeps it until onDetach clears it. onCreateView inflates the
 * popup and gives each of the three views a FragmentClickListener of type 0, 1 or 2. Type 1 ends
 * in onConfirm, and the other two types end in onDismiss.
 */
package app.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import app.ui.MessageHelper;
import app.ui.ViewInflater;
import com.fenrilix.procloud.R;

public final class DeleteCacheConfirmationFragment extends Fragment {
    public static final int CONFIRM_ID;

    static {
        CONFIRM_ID = 0;
    }
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached. Click handlers check it for null before calling it.
     */
    public DeleteCacheConfirmationListener listener;

    /**
     * Adds onConfirm to the dismiss callback, so one host object handles both the confirm path and
     * the cancel path.
     */
    public interface DeleteCacheConfirmationListener extends DismissListener {
        void onConfirm();
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        try {
            // The host activity must implement the listener. A host that does not fails the attach
            // with a ClassCastException whose message names the context.
            this.listener = (DeleteCacheConfirmationListener) context;
        } catch (ClassCastException unused) {
            throw new ClassCastException(MessageHelper.joinMessage(context, " must implement DeleteCacheConfirmationFragmentListener"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflates without attaching to the container (false), because the fragment manager adds
        // the returned view itself.
        View view = ViewInflater.inflate(layoutInflater, "inflater", R.layout.fragment_delete_cache_confirmation_popup, viewGroup, false, "inflater.inflate(R.layou\u2026_popup, container, false)");
        view.findViewById(R.id.overlayConstraintLayout).setOnClickListener(new FragmentClickListener(this, 0));
        View findViewById = view.findViewById(R.id.okButton);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.okButton)");
        ((Button) findViewById).setOnClickListener(new FragmentClickListener(this, 1));
        View findViewById2 = view.findViewById(R.id.cancelButton);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.cancelButton)");
        ((Button) findViewById2).setOnClickListener(new FragmentClickListener(this, 2));
        return view;
    }

    @Override
    public void onDetach() {
        // Clearing the field before super.onDetach drops the reference to the activity, so a click
        // that arrives after detach does nothing.
        this.listener = null;
        super.onDetach();
    }
}
