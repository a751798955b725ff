/*
 * Shows a confirmation popup for logging out and hands the user's choice to the hosting context.
 * The host is bound as the listener in onAttach and released in onDestroyView. Between those two
 * calls, the ButtonClickListener instances created in onCreateView read the listener field on each
 * click.
 */
package app.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.fenrilix.procloud.R;

import app.ui.MessageHelper;
import app.ui.ViewInflater;

/**
 * A popup asking the user to confirm logging out.
 */
public final class LogoutPopupFragment extends Fragment {
    public static final int DEFAULT_FLAG;
    /**
     * Set from the host in onAttach and nulled in onDestroyView; the click handlers skip the
     * callback while it is null.
     */
    public LogoutConfirmationListener listener;

    static {
        DEFAULT_FLAG = 0;
    }

    public LogoutPopupFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The hosting context must implement the listener; if it does not, the cast failure is
            // rethrown with a message naming the context.
            this.listener = (LogoutConfirmationListener) context;
        } catch (ClassCastException unused) {
            throw new ClassCastException(MessageHelper.joinMessage(context, " must implement DeleteCacheConfirmationFragmentListener"));
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = ViewInflater.inflate(inflater, "inflater", R.layout.fragment_logout_popup, container, false, "inflater.inflate(R.layou\u2026_popup, container, false)");
        // Tapping the overlay around the dialog content dismisses the popup, just as the cancel
        // button does.
        view.findViewById(R.id.overlayConstraintLayout).setOnClickListener(new ButtonClickListener(this, 0));
        View logoutButton = view.findViewById(R.id.logoutButton);
        ((Button) logoutButton).setOnClickListener(new ButtonClickListener(this, 1));
        View cancelButton = view.findViewById(R.id.cancelButton);
        ((Button) cancelButton).setOnClickListener(new ButtonClickListener(this, 2));
        return view;
    }

    @Override
    public void onDestroyView() {
        this.listener = null;
        super.onDestroyView();
    }

    public interface LogoutConfirmationListener extends DismissListener {
        void onLogoutConfirmed();
    }
}
