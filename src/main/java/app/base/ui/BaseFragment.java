package app.base.ui;

/**
 * A page of a file screen that the screen asks to reload after its file changed.
 */
public abstract class BaseFragment extends androidx.fragment.app.Fragment {
    public void refreshAfterDeleteOrUpdateItem() {
    }

    public void forceRefreshListAfterRename() {
    }
}
