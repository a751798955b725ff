package app.ui;

import android.app.Activity;
import android.view.View;

import app.base.ui.BaseFragment;
import app.base.ui.Dismissable;
import app.fileoptions.SelectionFileOptionsFragment;
import app.fileoptions.ShareOptionsFragment;

/**
 * The cancel or back control of a screen: it closes the screen that owns it. A banner is removed
 * and its host told; the selection header and the share options page ask their host.
 */
public final class CancelClickListener implements View.OnClickListener {
    private final Object owner;

    public CancelClickListener(Object owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner instanceof Activity) {
            ((Activity) owner).finish();
        } else if (owner instanceof BaseFragment) {
            BaseFragment banner = (BaseFragment) owner;
            banner.getParentFragmentManager().beginTransaction().remove(banner).commit();
            ((Dismissable) banner.requireActivity()).onDismissed();
        } else if (owner instanceof SelectionFileOptionsFragment) {
            ((SelectionFileOptionsFragment) owner).listener.onOptionsDismissed();
        } else if (owner instanceof ShareOptionsFragment) {
            ((ShareOptionsFragment) owner).listener.onCloseRequested();
        }
    }
}
