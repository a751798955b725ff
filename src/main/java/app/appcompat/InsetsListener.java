/*
 * Rewrites the top system-window inset of incoming insets with the value the owning delegate
 * computes, then applies the result through the view's default handling.
 */
package app.appcompat;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class InsetsListener implements OnApplyWindowInsetsListener {
    public final CompatDelegateImpl owner;

    public InsetsListener(CompatDelegateImpl owner) {
        this.owner = owner;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        int oldTop = insets.getSystemWindowInsetTop();
        int newTop = this.owner.updateTopInset(insets, null);
        // Insets are rebuilt only when the delegate's top differs, so an unchanged value passes
        // the original object through. For example, a top of 63 turned into 0 yields insets with
        // left, right and bottom kept and a top of 0.
        if (oldTop != newTop) {
            int left = insets.getSystemWindowInsetLeft();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            // The builder picks the implementation matching the running SDK level
            WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder(insets);
            builder.setSystemWindowInsets(Insets.of(left, newTop, right, bottom));
            insets = builder.build();
        }
        // Runs the view's own default inset handling on the possibly adjusted insets and returns
        // what it leaves.
        return ViewCompat.onApplyWindowInsets(view, insets);
    }
}
