/*
 * Ends a fade of the owning delegate's popup view: on start it makes the view visible and asks its
 * parent to reapply insets, and on end it pins alpha at full and clears the shared fadeAnimator.
 */
package app.appcompat;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

public class PopupAnimationListener extends ViewPropertyAnimatorListenerAdapter {
    public final CompatDelegateImpl owner;

    public PopupAnimationListener(CompatDelegateImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(View view) {
        this.owner.popupView.setAlpha(1.0f);
        this.owner.fadeAnimator.setListener(null);
        this.owner.fadeAnimator = null;
    }

    @Override
    public void onAnimationStart(View view) {
        this.owner.popupView.setVisibility(0);
        // A null parent, or one that is not a View, skips the inset request.
        if (this.owner.popupView.getParent() instanceof View) {
            View parent = (View) this.owner.popupView.getParent();
            ViewCompat.requestApplyInsets(parent);
        }
    }
}
