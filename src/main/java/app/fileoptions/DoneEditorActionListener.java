/*
 * Lets the keyboard's Done action submit the rename in the owning RenameFragment, the same call
 * ActionClickListener makes for action 0.
 */
package app.fileoptions;

import kotlin.jvm.internal.Intrinsics;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class DoneEditorActionListener implements TextView.OnEditorActionListener {
    public final RenameFragment owner;

    public DoneEditorActionListener(RenameFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView textview, int actionCode, KeyEvent keyevent) {
        RenameFragment fragment = this.owner;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        // Returning true consumes Done. Any other action code returns false, so the text view's
        // default handling still runs.
        if (actionCode == EditorInfo.IME_ACTION_DONE) {
            fragment.submitRename();
            return true;
        }
        return false;
    }
}
