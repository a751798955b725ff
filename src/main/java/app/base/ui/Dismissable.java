/*
 * Declares a single callback that is invoked when something has been dismissed.
 */
package app.base.ui;

public interface Dismissable {
    void onDismissed();
}
