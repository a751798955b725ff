package app.ui;

import android.app.Activity;
import android.view.View;

/**
 * The cancel or back control of a screen: it closes the screen that owns it.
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
        }
    }
}
