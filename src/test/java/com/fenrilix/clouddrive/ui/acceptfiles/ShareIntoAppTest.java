/*
 * Sends files into the app from outside as ACTION_SEND intents and follows them through
 * PickFolderActivity: picking a share and folder, uploading there, replacing a tapped file with
 * the shared one, opening a newly made folder, and refusals for an unreadable stream or an
 * unvalidated user. setUp stores one share holding a folder and a text file on the server, signs
 * in and syncs so the picker can list them, and clears the static FolderStack so no earlier
 * navigation shapes the picker. The helpers write the shared file into the cache directory, launch
 * the picker with it, tap rows once they appear and grant the read permission that uploading asks
 * for.
 */
package com.fenrilix.clouddrive.ui.acceptfiles;

import static com.fenrilix.clouddrive.ui.Screens.pickerList;
import static com.fenrilix.clouddrive.ui.Screens.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.ui.Screens;
import com.fenrilix.clouddrive.ui.folders.CreateFolderActivity;
import com.fenrilix.procloud.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.base.ui.FolderStack;
import app.events.model.UploadFinishedEvent;
import app.filedb.FileStore;
import app.filedb.FileStore2;
import app.model.sync.FileEntry;
import app.settings.AppSettings;

/**
 * Files shared from another app (J66), a shared file as a new version (J67) and the folder picker
 * (J71).
 */
public class ShareIntoAppTest extends CloudTestCase {
    private String shareName;
    private String shareId;
    private String inbox;
    private String report;

    @Before
    public void setUp() throws Exception {
        startServers();
        // The nanoTime suffix lets row lookups by name pick this run's share even when other
        // shares are listed.
        shareName = "Share " + System.nanoTime();
        shareId = cloud.share(MAIL, shareName);
        // Created with no content; the tests open Inbox as a folder in the picker and later list
        // its children.
        inbox = cloud.add(shareId, shareId, "Inbox", null, MAIL);
        report = cloud.add(shareId, shareId, "report.txt", "old text".getBytes(StandardCharsets.UTF_8), MAIL);
        signIn(MAIL, cloud.domain());
        record();
        syncAll();
        FolderStack.folderStack.clear();
    }

    private Uri shared(String name, String text) throws IOException {
        // The file lives in the app's cache directory and is passed on as a file URI, the stream
        // the picker must read.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(file);
    }

    private PickFolderActivity share(Uri stream) {
        // setup() takes the activity through creation and resume, so the picker has read the
        // intent before the test touches it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, stream);
        return Robolectric.buildActivity(PickFolderActivity.class, send).setup().get();
    }

    private void tap(PickFolderActivity picker, int nameId, String name) throws InterruptedException {
        // Rows load asynchronously and row() returns null until the named row is bound, so the
        // click waits; idling afterwards lets the click's navigation run.
        waitFor(() -> row(pickerList(picker), nameId, name) != null);
        row(pickerList(picker), nameId, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void uploadHereGranted(PickFolderActivity picker) {
        // The upload button must ask for READ_EXTERNAL_STORAGE first; the assertion checks that
        // request before anything is uploaded.
        picker.findViewById(R.id.selectFolderButton).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        // No permission dialog appears under Robolectric, so the grant is set on the shadow
        // application and the result is delivered to the activity by hand.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        picker.onRequestPermissionsResult(83, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static String snackbarText(Activity activity) {
        // The material snackbar's text view exists only while a snackbar is shown, so null means
        // none has appeared yet.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void aSharedFileIsUploadedIntoThePickedFolder() throws Exception {
        PickFolderActivity picker = share(shared("notes.txt", "shared text"));
        tap(picker, R.id.shareNameTextView, shareName);
        tap(picker, R.id.fileNameTextView, "Inbox");
        assertEquals("Inbox", picker.currentFolderNameTextView.getText().toString());

        uploadHereGranted(picker);
        waitFor(picker::isFinishing);
        assertEquals(app.getString(R.string.file_was_added_to_folder), ShadowToast.getTextOfLatestToast());
        // The picker finishes before the upload ends, so the server content is read only after
        // UploadFinishedEvent arrives.
        waitFor(() -> main.last(UploadFinishedEvent.class) != null);

        // Inbox was empty after setUp, so its first child can only be the uploaded file.
        FileEntry uploaded = FileStore2.instance.listChildren(app, inbox).get(0);
        assertEquals("notes.txt", uploaded.getPublicName());
        assertArrayEquals("shared text".getBytes(StandardCharsets.UTF_8), cloud.content(shareId, uploaded.getInternalName()));
    }

    @Test
    public void aTappedFileIsReplacedByTheSharedOne() throws Exception {
        PickFolderActivity picker = share(shared("report-v2.txt", "new text"));
        tap(picker, R.id.shareNameTextView, shareName);
        waitFor(() -> row(pickerList(picker), R.id.fileNameTextView, "report.txt") != null);
        Screens.touch(row(pickerList(picker), R.id.fileNameTextView, "report.txt"));

        // Tapping an existing file asks before replacing it; the dialog's message names the tapped
        // file, not the shared one.
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.do_you_want_to_update_a_file, "report.txt"),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(picker::isFinishing);
        waitFor(() -> main.last(UploadFinishedEvent.class) != null);

        // The same internal name now holds the shared text, so the file got a new version rather
        // than a new entry.
        assertEquals("new text", new String(cloud.content(shareId, report), StandardCharsets.UTF_8));
        assertEquals(0, FileStore2.instance.findByInternalName(app, report).getState());
    }

    @Test
    public void theCreatedFolderOpensInThePicker() throws Exception {
        PickFolderActivity picker = share(shared("a.txt", "a"));
        tap(picker, R.id.shareNameTextView, shareName);
        picker.findViewById(R.id.createNewFolderButton).performClick();
        Intent create = Screens.lastStarted();
        assertEquals(CreateFolderActivity.class.getName(), create.getComponent().getClassName());
        // The new folder's parent is the share's root, which is addressed by the share id itself.
        assertEquals(shareId, create.getStringExtra("EXTRAS_PARENT_ID"));
        // The folder is made on the server and synced, then the result the create screen would
        // return is handed to the picker directly.
        String made = cloud.add(shareId, shareId, "Made", null, MAIL);
        syncAll();
        shadowOf(picker).receiveResult(create, Activity.RESULT_OK, new Intent()
                .putExtra("EXTRAS_INTERNAL_NAME", made).putExtra("EXTRAS_FILE_NAME", "Made").putExtra("EXTRAS_SHARE_ID", shareId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Made", picker.currentFolderNameTextView.getText().toString());
        // The picker's folder fragment now lists the made folder's children, so its parent
        // argument is that folder's internal name.
        assertEquals(made, ((app.folderselector.FolderSelectFragment) picker.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).getParentIdArg());
    }

    @Test
    public void aStreamThatCannotBeReadIsReported() throws Exception {
        // Nothing is ever written to this file, so reading the shared stream fails.
        PickFolderActivity picker = share(Uri.fromFile(new File(app.getCacheDir(), "gone.txt")));
        tap(picker, R.id.shareNameTextView, shareName);

        uploadHereGranted(picker);
        waitFor(() -> snackbarText(picker) != null);
        assertEquals(app.getString(R.string.failed_to_upload_file, "gone.txt"), snackbarText(picker));
        // After the failure the picker stays open and nothing is queued in FileStore.
        assertFalse(picker.isFinishing());
        assertNull(FileStore.getFirstFile(app));
    }

    @Test
    public void anUploadWhileTheUserIsNotValidatedIsRefused() throws Exception {
        PickFolderActivity picker = share(shared("b.txt", "b"));
        tap(picker, R.id.shareNameTextView, shareName);
        // Clearing the password leaves the user unvalidated after the share was already picked.
        AppSettings.instance.clearPassword();

        picker.findViewById(R.id.selectFolderButton).performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(app.getString(R.string.user_is_not_validated_you_have_to_start_app_application_first, app.getString(R.string.app_name)),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // The refusal comes before the permission request, so no permission was asked for and no
        // file was queued.
        assertNull(shadowOf(picker).getLastRequestedPermission());
        assertNull(FileStore.getFirstFile(app));
    }
}
