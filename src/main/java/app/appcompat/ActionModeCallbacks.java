/*
 * Lets an implementer observe action modes starting and finishing, and start one from a callback.
 */
package app.appcompat;

import androidx.appcompat.view.ActionMode;

public interface ActionModeCallbacks {
    void onActionModeFinished(ActionMode mode);

    void onActionModeStarted(ActionMode mode);

    ActionMode startActionMode(ActionMode.Callback callback);
}
