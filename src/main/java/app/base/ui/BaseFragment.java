package app.base.ui;

/**
 * Declares no members of its own.
 */
public abstract class BaseFragment extends androidx.fragment.app.n_2 {

}
