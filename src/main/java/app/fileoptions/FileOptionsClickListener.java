/*
 * Handles taps in the single-file options sheet by forwarding each one to the owning
 * FileOptionsFragment's OptionsListener. The action code stored at construction selects the
 * listener method. Every branch reads the listener from the fragment at click time and skips the
 * call when it is null. Most branches then pop the parent fragment manager's back stack. The
 * details branch first packs the file's attributes into a Bundle, taking the size from the text
 * the sheet already shows.
 */
package app.fileoptions;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * One class serves every option row, and the action code picks the row: 0 dismiss, 1 details, 2
 * open with, 3 save to files, 4 public link, 5 rename, 6 delete, 7 lock, 8 always available. Any
 * other value also dismisses. Each row calls the OptionsListener method whose host implementation
 * does that row's job (the host's onDelete closes the sheet).
 */
public final class FileOptionsClickListener implements View.OnClickListener {
    /**
     * Fixed per instance, so each row gets its own listener object carrying its own code.
     */
    public final int action;
    public final FileOptionsFragment owner;

    /**
     * The switch has only a default branch, so every action code stores the owner the same way.
     */
    public FileOptionsClickListener(FileOptionsFragment fragment, int action) {
        this.action = action;
        switch (action) {
            default:
                this.owner = fragment;
                return;
        }
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            // Code 0 and unknown codes call onDelete and leave the back stack alone, unlike codes
            // 1 to 8.
            case 0:
                FileOptionsFragment fragment = this.owner;
                // checkNotNullParameter throws if the owner is null, which can only happen if the
                // constructor received null.
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                FileOptionsFragment.OptionsListener optionsListener = fragment.listener;
                if (optionsListener == null) {
                    return;
                }
                optionsListener.onDelete();
                return;
            case 1:
                FileOptionsFragment fragment2 = this.owner;
                Intrinsics.checkNotNullParameter(fragment2, "this$0");
                // These keys are what the onShowDetails receiver gets. The size is copied from the
                // displayed text rather than recomputed, so it matches what the sheet showed.
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_FILE_NAME", fragment2.item.getPublicName());
                TextView textView = fragment2.fileSizeView;
                // An unset size view throws the uninitialized-property exception, so a partial
                // Bundle never reaches the listener.
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("fileSizeTextView");
                    throw null;
                } else {
                    bundle.putString("EXTRA_FILE_SIZE", textView.getText().toString());
                    bundle.putBoolean("EXTRA_SYNC_STATUS", fragment2.item.getSync());
                    // Both timestamps go through the fragment's dateToString, so the two dates
                    // share one format.
                    bundle.putString("EXTRA_LAST_UPDATED", fragment2.dateToString(fragment2.item.getLastWriteTime()));
                    bundle.putString("EXTRA_BY_USER", fragment2.item.getUser());
                    bundle.putString("EXTRA_CREATED", fragment2.dateToString(fragment2.item.getCreationTime()));
                    bundle.putString("EXTRA_LOCKED_BY", fragment2.item.getLockedBy());
                    FileOptionsFragment.OptionsListener optionsListener2 = fragment2.listener;
                    if (optionsListener2 != null) {
                        optionsListener2.onShowDetails(bundle);
                    }
                    // The pop comes after the listener call, so the host acts before the sheet is
                    // removed. The pop also runs when no listener is set.
                    fragment2.getParentFragmentManager().popBackStack();
                    return;
                }
            case 2:
                FileOptionsFragment fragment3 = this.owner;
                Intrinsics.checkNotNullParameter(fragment3, "this$0");
                FileOptionsFragment.OptionsListener optionsListener3 = fragment3.listener;
                if (optionsListener3 != null) {
                    optionsListener3.onOpenWith();
                }
                // As in every case from 2 to 8, the back stack is popped whether or not a listener
                // handled the tap.
                fragment3.getParentFragmentManager().popBackStack();
                return;
            case 3:
                FileOptionsFragment fragment4 = this.owner;
                Intrinsics.checkNotNullParameter(fragment4, "this$0");
                FileOptionsFragment.OptionsListener optionsListener4 = fragment4.listener;
                if (optionsListener4 != null) {
                    optionsListener4.onSaveToFiles();
                }
                fragment4.getParentFragmentManager().popBackStack();
                return;
            case 4:
                FileOptionsFragment fragment5 = this.owner;
                Intrinsics.checkNotNullParameter(fragment5, "this$0");
                FileOptionsFragment.OptionsListener optionsListener5 = fragment5.listener;
                if (optionsListener5 != null) {
                    optionsListener5.onCreatePublicLink();
                }
                fragment5.getParentFragmentManager().popBackStack();
                return;
            case 5:
                FileOptionsFragment fragment6 = this.owner;
                Intrinsics.checkNotNullParameter(fragment6, "this$0");
                FileOptionsFragment.OptionsListener optionsListener6 = fragment6.listener;
                if (optionsListener6 != null) {
                    optionsListener6.onRename();
                }
                fragment6.getParentFragmentManager().popBackStack();
                return;
            case 6:
                FileOptionsFragment fragment7 = this.owner;
                Intrinsics.checkNotNullParameter(fragment7, "this$0");
                FileOptionsFragment.OptionsListener optionsListener7 = fragment7.listener;
                if (optionsListener7 != null) {
                    optionsListener7.onDeleteFile();
                }
                fragment7.getParentFragmentManager().popBackStack();
                return;
            case 7:
                FileOptionsFragment fragment8 = this.owner;
                Intrinsics.checkNotNullParameter(fragment8, "this$0");
                FileOptionsFragment.OptionsListener optionsListener8 = fragment8.listener;
                if (optionsListener8 != null) {
                    optionsListener8.onLockFile();
                }
                fragment8.getParentFragmentManager().popBackStack();
                return;
            case 8:
                FileOptionsFragment fragment9 = this.owner;
                Intrinsics.checkNotNullParameter(fragment9, "this$0");
                FileOptionsFragment.OptionsListener optionsListener9 = fragment9.listener;
                if (optionsListener9 != null) {
                    optionsListener9.onAlwaysAvailable();
                }
                fragment9.getParentFragmentManager().popBackStack();
                return;
            // Mirrors case 0, so an out-of-range code behaves like code 0 instead of failing.
            default:
                FileOptionsFragment fragment10 = this.owner;
                Intrinsics.checkNotNullParameter(fragment10, "this$0");
                FileOptionsFragment.OptionsListener optionsListener10 = fragment10.listener;
                if (optionsListener10 == null) {
                    return;
                }
                optionsListener10.onDelete();
                return;
        }
    }
}
