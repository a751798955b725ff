package app.fileoptions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.n_2;
import app.ui.CancelClickListener;
import app.ui.MessageHelper;
import com.fenrilix.procloud.R;

/**
 * Header for options on a multi-item selection. The host context must implement
 * SelectionFileOptionsFragmentListener, or attaching throws a ClassCastException.
 */
public final class SelectionFileOptionsFragment extends n_2 {
    public TextView selectedCountTextView;
    public SelectionFileOptionsFragmentListener listener;

    public interface SelectionFileOptionsFragmentListener {
        void onOptionsDismissed();
    }

    @Override
    public void T(Context context) {
        c2.f_2.e(context, "context");
        super.T(context);
        try {
            this.listener = (SelectionFileOptionsFragmentListener) context;
        } catch (ClassCastException unused) {
            throw new ClassCastException(MessageHelper.joinMessage(context, " must implement SelectionFileOptionsFragmentListener"));
        }
    }

    @Override
    public View V(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        c2.f_2.e(layoutInflater, "inflater");
        View view = layoutInflater.inflate(R.layout.fragment_selection_file_options, viewGroup, false);
        View findViewById = view.findViewById(R.id.numberOfSelectedItemsTextView);
        c2.f_2.d(findViewById, "view.findViewById(R.id.n…rOfSelectedItemsTextView)");
        // Kept in a field so the selected count can be updated after the view is built.
        this.selectedCountTextView = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.cancelImageView);
        c2.f_2.d(findViewById2, "view.findViewById(R.id.cancelImageView)");
        ((ImageView) findViewById2).setOnClickListener(new CancelClickListener(this));
        return view;
    }

    @Override
    public void Z() {
        // The host reference is cleared so nothing here holds it after this point.
        this.listener = null;
        F = true;
    }
}
