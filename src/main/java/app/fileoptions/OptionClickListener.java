/*
 * Routes a tap on the sort sheet to the fragment's listener. An overlay tap dismisses. A row tap
 * compares that row's layout tag with the fragment's selectedTag to decide whether to keep or
 * invert the current direction before reporting the choice.
 */
package app.fileoptions;

import android.view.View;

import app.base.ui.DismissListener;

public final class OptionClickListener implements View.OnClickListener {

    // 0 = overlay, 1 = name, 2 = date, anything else = file type
    public final int index;
    public final SortOptionsFragment owner;

    public OptionClickListener(SortOptionsFragment owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // The option sent to the listener is index minus one: name reports 0, date reports 1, file
        // type reports 2. A null listener, as after onDetach, turns every tap into a no-op.
        switch (this.index) {
            case 0: {
                // The listener is read on every tap rather than cached, so the null set by
                // onDetach takes effect at once.
                DismissListener listener = this.owner.listener;
                if (listener != null) {
                    listener.onDismiss();
                }
                return;
            }
            case 1: {
                // Tapping the already selected option flips the sort direction
                if (Integer.parseInt(this.owner.nameLayout.getTag().toString()) == this.owner.selectedTag) {
                    SortOptionsFragment.SortOptionsListener listener = this.owner.listener;
                    if (listener != null) {
                        listener.onSortOptionSelected(0, !this.owner.ascending);
                    }
                } else {
                    SortOptionsFragment.SortOptionsListener listener = this.owner.listener;
                    if (listener != null) {
                        listener.onSortOptionSelected(0, this.owner.ascending);
                    }
                }
                return;
            }
            case 2: {
                // Tags are parsed as decimal integers, so a missing or non-numeric tag throws
                // rather than falling through. Example: with a date tag of "1", a selectedTag of 1
                // and ascending true, the listener gets (1, false); with a selectedTag of 0 it
                // gets (1, true).
                if (Integer.parseInt(this.owner.dateLayout.getTag().toString()) == this.owner.selectedTag) {
                    SortOptionsFragment.SortOptionsListener listener = this.owner.listener;
                    if (listener != null) {
                        listener.onSortOptionSelected(1, !this.owner.ascending);
                    }
                } else {
                    SortOptionsFragment.SortOptionsListener listener = this.owner.listener;
                    if (listener != null) {
                        listener.onSortOptionSelected(1, this.owner.ascending);
                    }
                }
                return;
            }
            // Index 3, which the fragment uses for the file-type row, and any other unexpected
            // value both land here.
            default: {
                if (Integer.parseInt(this.owner.fileTypeLayout.getTag().toString()) == this.owner.selectedTag) {
                    SortOptionsFragment.SortOptionsListener listener = this.owner.listener;
                    if (listener != null) {
                        listener.onSortOptionSelected(2, !this.owner.ascending);
                    }
                } else {
                    SortOptionsFragment.SortOptionsListener listener = this.owner.listener;
                    if (listener != null) {
                        listener.onSortOptionSelected(2, this.owner.ascending);
                    }
                }
                return;
            }
        }
    }
}
