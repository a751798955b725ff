package app.ui;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.base.ui.ProfilePictureSourceFragment;
import com.fenrilix.procloud.R;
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
        } else if (owner == null || owner instanceof String) {
            // The picture label of the profile editor, holding the editor's picture (a data URI)
            // or null: opens the picture-source popup, with "remove" only when there is a picture.
            boolean hasPicture = owner != null && !((String) owner).isEmpty();
            ((FragmentActivity) view.getContext()).getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                    .add(R.id.popupFragmentContainer, new ProfilePictureSourceFragment(hasPicture))
                    .addToBackStack(null).commit();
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
