package app.base.ui;

/**
 * Host of a popup fragment; told when the popup is closed without a choice.
 */
public interface DismissListener {
    void onDismiss();
}
