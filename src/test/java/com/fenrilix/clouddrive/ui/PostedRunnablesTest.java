/*
 * Checks that two screen actions take effect only once the main looper runs the work they queue.
 * In the preview, the delete tap shows no confirmation until the looper has advanced 100 ms. In
 * the rename screen, cancel finishes the activity and hides the soft keyboard once the looper is
 * idle. Each test builds its activity with Robolectric from an intent carrying the extras the
 * screen reads, and moves time forward through the main looper's shadow.
 */
package com.fenrilix.clouddrive.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fenrilix.clouddrive.AppTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.ui.folders.options.RenameActivity;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewActivity;
import com.fenrilix.procloud.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import app.ui.files.ConfirmationPopupFragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The work that screens post for later through app.dispatch.DispatchRunnable (J97). */
public class PostedRunnablesTest extends AppTestCase {

    @Test
    public void deleteInThePreviewAsksForConfirmationAfterAMoment() {
        // A file row is inserted through the content provider first, so the store holds an entry
        // with internal name f1, the same name the intent's EXTRAS_INTERNAL_NAME carries.
        ContentValues file = new ContentValues();
        file.put("internal_name", "f1");
        file.put("share_id", "s1");
        file.put("parent_id", "s1");
        file.put("public_name", "notes.txt");
        app.getContentResolver().insert(ProviderContract.FilesUris.filesUri, file);
        Intent intent = new Intent(app, PreviewActivity.class).putExtra("EXTRAS_INTERNAL_NAME", "f1")
                .putExtra("EXTRAS_FILE_NAME", "notes.txt").putExtra("EXTRA_IS_WRITABLE", true);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Draining the work queued during setup keeps it from counting toward the delay measured
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        preview.findViewById(R.id.deleteActionConstraintLayout).performClick();
        // Straight after the click the popup container is still empty, which shows the
        // confirmation is queued rather than added during the click.
        assertNull(preview.getSupportFragmentManager().findFragmentById(R.id.popupFragmentContainer));
        // Advancing the looper clock by 100 ms runs work due by then; a longer delay in the screen
        // would leave the container empty and fail the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(preview.getSupportFragmentManager().findFragmentById(R.id.popupFragmentContainer) instanceof ConfirmationPopupFragment);
    }

    @Test
    public void cancellingARenameClosesItAndItsKeyboard() {
        Intent intent = new Intent(app, RenameActivity.class).putExtra("EXTRAS_INTERNAL_NAME", "f1")
                .putExtra("EXTRAS_SHARE_ID", "s1").putExtra("EXTRAS_FILE_NAME", "notes.txt").putExtra("EXTRAS_PARENT_ID", "s1");
        RenameActivity rename = Robolectric.buildActivity(RenameActivity.class, intent).setup().get();
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText name = rename.findViewById(R.id.renameEditText);
        // The host's activity reports the focus it was given; the user is typing in the name.
        shadowOf(rename).setCurrentFocus(name);
        // The keyboard is shown first, so the final assertion proves cancel hides it rather than
        // that it was never up.
        keyboard.showSoftInput(name, 0);

        rename.findViewById(R.id.cancelButton).performClick();
        // Cancel's effects are queued on the main looper, so it is drained before the screen and
        // keyboard are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rename.isFinishing());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
