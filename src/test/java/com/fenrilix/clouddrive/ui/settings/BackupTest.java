/*
 * Drives the backup settings and the folder picker under Robolectric. Before each test, setUp
 * makes a fresh share holding a top-level "Phone" folder and a "Camera Roll" folder inside "Roll
 * call", then signs in and syncs. The first test adds an image to MediaStore, turns image backup
 * on and picks "Phone". It then hands the picker's result to the browser by hand and checks the
 * stored setting, the path label, the uploaded bytes and the recorded timestamp. The second flips
 * the share's acl_type through the provider so the picker row is disabled, then enabled again, and
 * the third searches the picker and returns the folder it finds.
 */
package com.fenrilix.clouddrive.ui.settings;

import static com.fenrilix.clouddrive.ui.Screens.pickerList;
import static com.fenrilix.clouddrive.ui.Screens.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.ui.Screens;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.procloud.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;

import app.base.ui.SearchResultsAdapter;
import app.events.model.UploadFinishedEvent;
import app.filedb.FileStore2;
import app.filedb.UriUtils;
import app.model.sync.FileEntry;
import app.settings.AppSettings;

/**
 * The backup settings (J70): the folder chosen in the picker (J72) receives the new photos of the
 * device (J69).
 */
public class BackupTest extends CloudTestCase {
    /**
     * Set anew by setUp for each test: shareName is what the picker rows and the path label show,
     * and the other three are internal names the assertions compare against.
     */
    private String shareName;
    private String shareId;
    private String backup;
    private String cameraRoll;

    @Before
    public void setUp() throws Exception {
        startServers();
        // The nanoTime suffix keeps this share's name apart from shares made by earlier runs,
        // since rows are looked up by their name.
        shareName = "Backup " + System.nanoTime();
        shareId = cloud.share(MAIL, shareName);
        // With the share id as parent, "Phone" sits at the top of the share, where the picker
        // lists it once the share row is tapped.
        backup = cloud.add(shareId, shareId, "Phone", null, MAIL);
        // The inner add creates "Roll call" and returns its internal name, which becomes the
        // parent of "Camera Roll"; the search test needs this nesting for the path it expects.
        cameraRoll = cloud.add(shareId, cloud.add(shareId, shareId, "Roll call", null, MAIL), "Camera Roll", null, MAIL);
        signIn(MAIL, cloud.domain());
        record();
        syncAll();
    }

    /**
     * Clicks the row whose nameId view shows name, once it is listed, then idles the main looper
     * so the work the click posts has run before the caller goes on.
     */
    private void tap(FolderSelectorActivity picker, int nameId, String name) throws InterruptedException {
        waitFor(() -> row(pickerList(picker), nameId, name) != null);
        row(pickerList(picker), nameId, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewPhotoGoesUpIntoTheBackupFolderChosenInSettings() throws Exception {
        byte[] bytes = {9, 8, 7, 6, 5, 4, 3, 2, 1};
        ContentValues media = new ContentValues();
        media.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_0001.jpg");
        // An image row named IMG_0001.jpg is inserted without a date, so DATE_ADDED is read back
        // below rather than assumed.
        Uri added = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        try (OutputStream out = app.getContentResolver().openOutputStream(added)) {
            out.write(bytes);
        }
        long dateAdded;
        try (Cursor row = app.getContentResolver().query(added, new String[]{MediaStore.MediaColumns.DATE_ADDED}, null, null, null)) {
            row.moveToFirst();
            dateAdded = row.getLong(0);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        browser.tabViewPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        browser.findViewById(R.id.backupConstraintLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        browser.findViewById(R.id.backupImagesSwitch).performClick();
        // Turning the image switch on stores 1 as the import file types; the same 1 keys
        // getImportedTimestamp at the end.
        assertEquals(1, AppSettings.instance.getImportFileTypes());
        // The returned intent is dropped so that the call after the next click reads the intent
        // that click starts.
        Screens.lastStarted();
        browser.findViewById(R.id.selectBackupFolderTextView).performClick();
        Intent pick = Screens.lastStarted();
        assertEquals(FolderSelectorActivity.class.getName(), pick.getComponent().getClassName());

        FolderSelectorActivity picker = Robolectric.buildActivity(FolderSelectorActivity.class, pick).setup().get();
        tap(picker, R.id.shareNameTextView, shareName);
        tap(picker, R.id.fileNameTextView, "Phone");
        picker.findViewById(R.id.selectFolderButton).performClick();
        // Choosing finishes the picker with RESULT_OK and a result intent.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Robolectric does not pass a finished activity's result back by itself; receiveResult
        // hands it to the browser as the answer to the request made with pick.
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // The setting holds the internal name the cloud gave "Phone", not its display name.
        assertEquals(backup, AppSettings.instance.getImportFolder());
        TextView path = browser.findViewById(R.id.selectedBackupTextView);
        waitFor(() -> (shareName + " / Phone").contentEquals(path.getText()));
        // The listing and cloud checks below need a finished upload first.
        waitFor(() -> main.last(UploadFinishedEvent.class) != null);

        // get(0) is the new photo, because "Phone" was created empty in setUp.
        FileEntry uploaded = FileStore2.instance.listChildren(app, backup).get(0);
        assertEquals("IMG_0001.jpg", uploaded.getPublicName());
        assertArrayEquals(bytes, cloud.content(shareId, uploaded.getInternalName()));
        // The timestamp stored for type 1, the images type switched on above, equals the photo's
        // DATE_ADDED.
        assertEquals(dateAdded, AppSettings.instance.getImportedTimestamp(1));
    }

    /** A share row that the picker dims and then enables again opens when tapped. */
    @Test
    public void aShareRowThePickerEnablesAgainOpens() throws Exception {
        Uri share = UriUtils.appendPath(ProviderContract.SharesUris.uri, shareId);
        ContentValues acl = new ContentValues();
        // The current acl_type is kept in acl so that it can be written back later.
        try (Cursor row = app.getContentResolver().query(share, new String[]{"acl_type"}, null, null, null)) {
            row.moveToFirst();
            acl.put("acl_type", row.getInt(0));
        }
        ContentValues none = new ContentValues();
        // With acl_type 0, the share row is expected to be shown with its container disabled.
        none.put("acl_type", 0);
        app.getContentResolver().update(share, none, null, null);
        ActivityController<FolderSelectorActivity> screen = Robolectric.buildActivity(FolderSelectorActivity.class, new Intent(app, FolderSelectorActivity.class)).setup();
        FolderSelectorActivity picker = screen.get();
        // The null check comes first, so the container is only looked up once the row is shown.
        waitFor(() -> row(pickerList(picker), R.id.shareNameTextView, shareName) != null
                && !row(pickerList(picker), R.id.shareNameTextView, shareName).findViewById(R.id.containerConstraintLayout).isEnabled());

        // Writing the saved acl_type back must re-enable the same row while the picker stays open.
        app.getContentResolver().update(share, acl, null, null);
        waitFor(() -> row(pickerList(picker), R.id.shareNameTextView, shareName).findViewById(R.id.containerConstraintLayout).isEnabled());
        tap(picker, R.id.shareNameTextView, shareName);
        waitFor(() -> row(pickerList(picker), R.id.fileNameTextView, "Phone") != null);
        // Ends the picker's lifecycle so it does not outlive the test.
        screen.pause().stop().destroy();
    }

    /** J73: every word must be in the name; a tapped result opens that folder, which is then chosen. */
    @Test
    public void searchingThePickerOpensTheFolderFoundWithEveryWord() throws Exception {
        Intent pick = new Intent(app, FolderSelectorActivity.class);
        FolderSelectorActivity picker = Robolectric.buildActivity(FolderSelectorActivity.class, pick).setup().get();
        waitFor(() -> row(pickerList(picker), R.id.shareNameTextView, shareName) != null);
        // "roll cam" must match every word in any order and case: "Camera Roll" holds both, "Roll
        // call" only "roll" and "Phone" neither, so exactly one result is expected; false only
        // sets the text without submitting.
        picker.searchView.setQuery("roll cam", false);
        waitFor(() -> pickerList(picker).getAdapter() instanceof SearchResultsAdapter && pickerList(picker).getAdapter().getItemCount() == 1);
        View found = row(pickerList(picker), R.id.fileNameTextView, "Camera Roll");
        // A result row shows its location as the share name and then the parent folder, joined by
        // " / ".
        assertEquals(shareName + " / Roll call", ((TextView) found.findViewById(R.id.filePathTextView)).getText().toString());

        // Clicking the result opens "Camera Roll" itself, so the select button right after returns
        // that folder.
        found.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.selectFolderButton).performClick();
        // The chosen folder's internal name comes back in the RESULT__SELECTED_FOLDER extra.
        assertEquals(cameraRoll, shadowOf(picker).getResultIntent().getStringExtra("RESULT__SELECTED_FOLDER"));
    }
}
