package app.fileoptions;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * One class serves every option row, and the action code picks the row: 0 dismiss, 1 details, 2
 * rename, 3 save to files, 4 delete, 5 share, 6 move, 7 download, 8 copy link. Any other value
 * also dismisses.
 */
public final class FileOptionsClickListener implements View.OnClickListener {
    public final int action;
    public final FileOptionsFragment owner;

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
        // Every branch tolerates a missing listener. Only the dismiss branches skip the follow-up
        // call on the fragment.
        switch (this.action) {
            case 0:
                FileOptionsFragment fragment = this.owner;
                c2.f_2.e(fragment, "this$0");
                FileOptionsFragment.OptionsListener optionsListener = fragment.listener;
                if (optionsListener == null) {
                    return;
                }
                optionsListener.dismiss();
                return;
            case 1:
                FileOptionsFragment fragment2 = this.owner;
                c2.f_2.e(fragment2, "this$0");
                // The details bundle carries display-ready strings. The size is copied from the
                // visible text, and both dates pass through formatDate.
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_FILE_NAME", fragment2.item.getPublicName());
                TextView textView = fragment2.fileSizeView;
                // The size is read from the bound view, so this branch throws a
                // NullPointerException if that view was never set.
                if (textView == null) {
                    c2.f_2.i("fileSizeTextView");
                    throw null;
                } else {
                    bundle.putString("EXTRA_FILE_SIZE", textView.getText().toString());
                    bundle.putBoolean("EXTRA_SYNC_STATUS", fragment2.item.getSync());
                    bundle.putString("EXTRA_LAST_UPDATED", fragment2.formatDate(fragment2.item.getLastWriteTime()));
                    bundle.putString("EXTRA_BY_USER", fragment2.item.getUser());
                    bundle.putString("EXTRA_CREATED", fragment2.formatDate(fragment2.item.getCreationTime()));
                    bundle.putString("EXTRA_LOCKED_BY", fragment2.item.getLockedBy());
                    FileOptionsFragment.OptionsListener optionsListener2 = fragment2.listener;
                    if (optionsListener2 != null) {
                        optionsListener2.onShowDetails(bundle);
                    }
                    // Runs even when no listener is attached, and always after the listener has
                    // been notified.
                    fragment2.z().W();
                    return;
                }
            case 2:
                FileOptionsFragment fragment3 = this.owner;
                c2.f_2.e(fragment3, "this$0");
                FileOptionsFragment.OptionsListener optionsListener3 = fragment3.listener;
                if (optionsListener3 != null) {
                    optionsListener3.onRename();
                }
                fragment3.z().W();
                return;
            case 3:
                FileOptionsFragment fragment4 = this.owner;
                c2.f_2.e(fragment4, "this$0");
                FileOptionsFragment.OptionsListener optionsListener4 = fragment4.listener;
                if (optionsListener4 != null) {
                    optionsListener4.onSaveToFiles();
                }
                fragment4.z().W();
                return;
            case 4:
                FileOptionsFragment fragment5 = this.owner;
                c2.f_2.e(fragment5, "this$0");
                FileOptionsFragment.OptionsListener optionsListener5 = fragment5.listener;
                if (optionsListener5 != null) {
                    optionsListener5.onDelete();
                }
                fragment5.z().W();
                return;
            case 5:
                FileOptionsFragment fragment6 = this.owner;
                c2.f_2.e(fragment6, "this$0");
                FileOptionsFragment.OptionsListener optionsListener6 = fragment6.listener;
                if (optionsListener6 != null) {
                    optionsListener6.onShare();
                }
                fragment6.z().W();
                return;
            case 6:
                FileOptionsFragment fragment7 = this.owner;
                c2.f_2.e(fragment7, "this$0");
                FileOptionsFragment.OptionsListener optionsListener7 = fragment7.listener;
                if (optionsListener7 != null) {
                    optionsListener7.onMove();
                }
                fragment7.z().W();
                return;
            case 7:
                FileOptionsFragment fragment8 = this.owner;
                c2.f_2.e(fragment8, "this$0");
                FileOptionsFragment.OptionsListener optionsListener8 = fragment8.listener;
                if (optionsListener8 != null) {
                    optionsListener8.onDownload();
                }
                fragment8.z().W();
                return;
            case 8:
                FileOptionsFragment fragment9 = this.owner;
                c2.f_2.e(fragment9, "this$0");
                FileOptionsFragment.OptionsListener optionsListener9 = fragment9.listener;
                if (optionsListener9 != null) {
                    optionsListener9.onCopyLink();
                }
                fragment9.z().W();
                return;
            default:
                FileOptionsFragment fragment10 = this.owner;
                c2.f_2.e(fragment10, "this$0");
                FileOptionsFragment.OptionsListener optionsListener10 = fragment10.listener;
                if (optionsListener10 == null) {
                    return;
                }
                optionsListener10.dismiss();
                return;
        }
    }
}
