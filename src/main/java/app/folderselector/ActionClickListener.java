/*
 * Handles taps on the folder selector screen, choosing what to do from the integer action fixed at
 * construction and acting on the owning FolderSelectorBaseActivity's views, fragment list and
 * fragment manager. Code 0 goes back one step, 1 ends a search and gives each listed fragment its
 * own adapter back, 2 reports that the folder list is ready, and any other value confirms the
 * folder shown in the container.
 */
package app.folderselector;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenrilix.procloud.R;

import java.util.Objects;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; every code other than 0, 1 and 2 means confirm the current
     * folder.
     */
    public final int action;
    public final FolderSelectorBaseActivity owner;

    public ActionClickListener(FolderSelectorBaseActivity owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                owner.getSupportFragmentManager().popBackStack();
                break;
            case 1:
                owner.searchViewCancelTextView.setVisibility(View.GONE);
                // Passing false empties the query without submitting it, so no search runs for the
                // empty text.
                owner.searchView.setQuery("", false);
                owner.searchView.clearFocus();

                for (final Fragment fragment : owner.fragments) {
                    if (fragment instanceof FolderSelectFragment) {
                        final FolderSelectFragment folderFragment = (FolderSelectFragment) fragment;
                        folderFragment.attachAdapter();
                    } else if (fragment instanceof ShareSelectFragment) {
                        final ShareSelectFragment shareFragment = (ShareSelectFragment) fragment;
                        shareFragment.attachAdapter();
                    }
                }
                // Emptied after each listed fragment has got its adapter back, so a later cancel
                // does not process the same fragments again.
                owner.fragments.clear();
                break;
            case 2:
                owner.onFolderListReady();
                break;
            default:
                // Only a FolderSelectFragment can be confirmed; with an empty container or another
                // fragment type the tap does nothing.
                Fragment fragment = owner.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                if (fragment != null) {
                    if (fragment instanceof FolderSelectFragment) {
                        final FolderSelectFragment selectFragment = (FolderSelectFragment) fragment;
                        final String shareId = selectFragment.getShareIdArg();
                        // Share id, parent id and the EXTRAS_FILE_NAME argument must all be
                        // present; a missing one throws NullPointerException before onFolderChosen
                        // is called.
                        Objects.requireNonNull(shareId);
                        final String parentId = selectFragment.getParentIdArg();
                        Objects.requireNonNull(parentId);
                        final String filename = selectFragment.requireArguments().getString("EXTRAS_FILE_NAME");
                        Objects.requireNonNull(filename);

                        owner.onFolderChosen(shareId, parentId, filename);
                        break;
                    }
                }
        }
    }
}
