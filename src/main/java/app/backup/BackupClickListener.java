/*
 * Handles taps on the backup screen. Action 0 opens the folder picker, whose result
 * BackupFragment.onActivityResult receives under request code 998. Any other action clears the
 * stored import folder and switches the fragment's layouts back to the folder-selection state. It
 * reads the fragment's layout fields directly, so it only works after BackupFragment.onCreateView
 * has assigned them.
 */
package app.backup;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.settings.AppSettings;

import kotlin.jvm.internal.Intrinsics;

import com.fenrilix.clouddrive.ui.settings.FolderSelectorActivity;

public final class BackupClickListener implements View.OnClickListener {
    /**
     * 0 for the select-folder text and 1 for the remove-backup text, as wired in
     * BackupFragment.onCreateView.
     */
    public final int act;
    public final BackupFragment fragment;

    public BackupClickListener(BackupFragment fragment, int action) {
        this.act = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (act) {
            case 0:
                final Fragment fragment = this.fragment;
                int flags = BackupFragment.FLAG_NONE;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                Intent intent = new Intent(fragment.getActivity(), FolderSelectorActivity.class);
                // The request code must match the 998 checked in BackupFragment.onActivityResult,
                // or the chosen folder is never stored.
                fragment.startActivityForResult(intent, 998);
                break;
            default:
                BackupFragment this_ = this.fragment;
                int index = BackupFragment.FLAG_NONE;
                Intrinsics.checkNotNullParameter(this_, "this$0");
                AppSettings appSettings = AppSettings.instance;
                if (appSettings == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("instance");
                    throw null;
                }
                // An empty folder removes the stored one, so onCreateView then reads null.
                appSettings.setImportFolder("");
                ViewGroup selectedLayout = this_.selectedBackupLayout;
                if (selectedLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("selectedBackupConstraintLayout");
                    // throwUninitializedPropertyAccessException always throws; the throw null
                    // after it only satisfies the compiler.
                    throw null;
                }
                // 8 is View.GONE and the 0 below is View.VISIBLE, the reverse of what
                // BackupPathTask.onPostExecute sets.
                selectedLayout.setVisibility(8);
                ViewGroup selectFolderLayout = this_.selectBackupFolderLayout;
                if (selectFolderLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("selectBackupFolderConstraintLayout");
                    throw null;
                }
                selectFolderLayout.setVisibility(0);
                break;
        }

    }
}
