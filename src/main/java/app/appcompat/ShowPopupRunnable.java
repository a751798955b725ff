/*
 * Shows the owning delegate's popup window at the top and, if the delegate allows animation, fades
 * its view in from transparent. Any running fade is ended first, then the new animator is stored
 * in the delegate's shared fadeAnimator so its end callback can detach and clear it.
 */
package app.appcompat;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

public class ShowPopupRunnable implements Runnable {
    public final CompatDelegateImpl owner;

    public ShowPopupRunnable(CompatDelegateImpl owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        CompatDelegateImpl delegate = this.owner;
        // 55 = Gravity.TOP | Gravity.FILL_HORIZONTAL
        delegate.popupWindow.showAtLocation(delegate.popupView, 55, 0, 0);
        this.owner.endFadeAnimation();
        // Without animation the view is shown at once at full opacity and no animator is kept.
        if (!this.owner.shouldAnimatePopup()) {
            this.owner.popupView.setAlpha(1.0f);
            this.owner.popupView.setVisibility(0);
            return;
        }
        // Alpha starts at 0 so the fade runs from invisible to opaque; the view is made visible
        // only when the animation starts.
        this.owner.popupView.setAlpha(0.0f);
        CompatDelegateImpl animDelegate = this.owner;
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(animDelegate.popupView);
        animator.alpha(1.0f);
        animDelegate.fadeAnimator = animator;
        ViewPropertyAnimatorCompat animation = this.owner.fadeAnimator;
        final ViewPropertyAnimatorListenerAdapter updateListener = new ViewPropertyAnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(View view) {
                ShowPopupRunnable.this.owner.popupView.setAlpha(1.0f);
                ShowPopupRunnable.this.owner.fadeAnimator.setListener(null);
                ShowPopupRunnable.this.owner.fadeAnimator = null;
            }

            @Override
            public void onAnimationStart(View view) {
                ShowPopupRunnable.this.owner.popupView.setVisibility(0);
            }
        };
        // This listener matches PopupAnimationListener except that it makes no inset request on
        // start.
        animation.setListener(updateListener);
    }
}
