/*
 * Shows the header for a multi-item selection. It inflates the layout, keeps the count text view
 * in a public field, and wires the close icon to a CancelClickListener for this fragment. The host
 * activity must implement SelectionFileOptionsFragmentListener and is held from attach to detach.
 */
package app.fileoptions;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.ui.CancelClickListener;
import app.ui.MessageHelper;
import com.fenrilix.procloud.R;

public final class SelectionFileOptionsFragment extends Fragment {
    /**
     * Assigned only in onCreateView, so it stays null until the view has been created.
     */
    public TextView selectedCountTextView;
    public SelectionFileOptionsFragmentListener listener;

    /**
     * Host contract checked in onAttach; a host that lacks it cannot attach this fragment.
     */
    public interface SelectionFileOptionsFragmentListener {
        void onOptionsDismissed();
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // Fails at attach with a ClassCastException naming the required interface, rather than on
        // first use of the listener.
        try {
            this.listener = (SelectionFileOptionsFragmentListener) context;
        } catch (ClassCastException unused) {
            throw new ClassCastException(MessageHelper.joinMessage(context, " must implement SelectionFileOptionsFragmentListener"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        View view = layoutInflater.inflate(R.layout.fragment_selection_file_options, viewGroup, false);
        View findViewById = view.findViewById(R.id.numberOfSelectedItemsTextView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.n…rOfSelectedItemsTextView)");
        // Stored so code outside this method can change the count text after inflation.
        this.selectedCountTextView = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.cancelImageView);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.cancelImageView)");
        ((ImageView) findViewById2).setOnClickListener(new CancelClickListener(this));
        return view;
    }

    @Override
    public void onDetach() {
        // Cleared on detach so the fragment does not keep the host activity alive.
        this.listener = null;
        super.onDetach();
    }
}
