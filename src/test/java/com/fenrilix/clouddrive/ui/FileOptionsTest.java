/*
 * Drives the file browser's options sheet end to end under Robolectric, checking each action
 * against both the cloud node and the local FileStore2 entry. setUp must run before every test: it
 * starts the servers, creates a share holding a text file and a second item, signs in, syncs,
 * builds the browser and empties the started-activity queue. A test opens the sheet by posting a
 * FileMenuEvent for a synced entry, taps a row, then follows whatever the tap produced: a started
 * intent, a popup, a banner or a toast. Main-looper work is drained with idle(), while work done
 * off the main thread is polled with waitFor.
 */
package com.fenrilix.clouddrive.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.clouddrive.ui.folders.CreateFolderActivity;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.folders.download.DownloadFileActivity;
import com.fenrilix.clouddrive.ui.folders.options.FileDetailsActivity;
import com.fenrilix.clouddrive.ui.folders.options.RenameActivity;
import com.fenrilix.procloud.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.base.ui.FileBrowserClickListener;
import app.base.ui.FolderListFragment;
import app.events.FileClickEvent;
import app.events.FileMenuEvent;
import app.events.dispatch.MediaFileManager;
import app.filedb.FileStore2;
import app.fileoptions.FileOptionsFragment;
import app.fileoptions.LockedFileBannerFragment;
import app.fileoptions.PublicLinkBannerFragment;
import app.model.sync.FileEntry;
import app.ui.files.ConfirmationPopupFragment;
import events.DownloadRequestEvent;
import events.DownloadResultEvent;

/**
 * The file options sheet of the file browser and the jobs its rows start (J42-J46, J48, J50-J52):
 * from the row's menu to the stand-in's state and the screen's answer.
 */
public class FileOptionsTest extends CloudTestCase {
    /**
     * Serves both as the uploaded content of report.txt and as the bytes every saved, shared or
     * linked copy must match; its 17 bytes also set the expected size label.
     */
    private static final byte[] TEXT = "line one\nline two".getBytes(StandardCharsets.UTF_8);
    private String shareId;
    private String report;
    private String folder;
    private FileBrowserActivity browser;

    @Before
    public void setUp() throws Exception {
        startServers();
        // The nanoTime suffix gives each run a share name of its own on the server.
        shareId = cloud.share(MAIL, "Team " + System.nanoTime());
        // cloud.add returns the internal name used everywhere below, and passing shareId as the
        // parent puts report.txt at the share's root.
        report = cloud.add(shareId, shareId, "report.txt", TEXT, MAIL);
        // Null content makes this node the item the folder sheet test expects to hide the
        // file-only rows.
        folder = cloud.add(shareId, shareId, "Docs", null, MAIL);
        signIn(MAIL, cloud.domain());
        record();
        syncAll();
        browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        // Intents started while the browser was being set up are dropped, so the next
        // getNextStartedActivity returns the one a tapped row starts.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Returns the synced entry by internal name, and null once it is gone from the store, which is
     * what the delete tests poll for.
     */
    private FileEntry local(String internalName) {
        return FileStore2.instance.findByInternalName(app, internalName);
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper; a delayed post needs idleFor, as in
        // the delete test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment popup() {
        // The sheet, the delete confirmation and the share sheet all use this one container, so
        // this returns whichever is showing, or null once it is dismissed.
        return browser.getSupportFragmentManager().findFragmentById(R.id.popupFragmentContainer);
    }

    /** The row menu of an item in the folder list posts FileMenuEvent: the sheet opens. */
    private FileOptionsFragment sheet(String internalName) {
        // The cast on the return throws if a fragment other than the options sheet holds the popup
        // container.
        ServiceGlobals.mainBus.post(new FileMenuEvent(local(internalName)));
        idle();
        return (FileOptionsFragment) popup();
    }

    private static void tap(Fragment fragment, int id) {
        // requireView throws if the fragment has no view yet; idling after the click lets the
        // handler's main-thread follow-ups run before the caller asserts.
        fragment.requireView().findViewById(id).performClick();
        idle();
    }

    private static void setOffline(Context context) {
        // With no active network info, the create and rename screens treat the device as offline,
        // as their offline assertions show.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void download(String internalName) throws InterruptedException {
        FileEntry entry = local(internalName);
        // Posts a download request built from the local entry's upload name, parent and size, then
        // polls until the store marks the entry downloaded, so callers start with the file already
        // on the device.
        ServiceGlobals.syncBus.post(new DownloadRequestEvent(entry.getUploadName(), internalName, entry.getParentId(), shareId, entry.getFileSize()));
        waitFor(() -> local(internalName).getDownloaded());
    }

    @Test
    public void theSheetShowsTheRowsOfAFileOrAFolder() throws Exception {
        FileOptionsFragment sheet = sheet(report);
        View view = sheet.requireView();
        assertEquals("report.txt", ((TextView) view.findViewById(R.id.fileNameTextView)).getText().toString());
        // A file's sheet must show all eight rows, and its lock and always-available rows must
        // carry their "turn on" labels.
        for (int row : new int[]{R.id.showDetailsTextView, R.id.openWithTextView, R.id.saveToFilesTextView, R.id.createPublicLinkTextView,
                R.id.renameTextView, R.id.deleteTextView, R.id.lockTextView, R.id.alwaysAvailableTextView}) {
            assertEquals(View.VISIBLE, view.findViewById(row).getVisibility());
        }
        assertEquals(app.getString(R.string.lock_file), ((TextView) view.findViewById(R.id.lockTextView)).getText().toString());
        assertEquals(app.getString(R.string.always_available_2), ((TextView) view.findViewById(R.id.alwaysAvailableTextView)).getText().toString());
        // The size label is filled in later, so it is polled; for the 17-byte TEXT it must read
        // formatSize(17).
        waitFor(() -> ((TextView) view.findViewById(R.id.fileSizeTextView)).getText().toString().equals(
                MediaFileManager.instance.formatSize(TEXT.length)));
        // Cancel must remove the sheet; otherwise the folder's sheet below would not be the
        // fragment that popup() returns.
        tap(sheet, R.id.cancelTextView);
        assertNull(popup());

        View folderSheet = sheet(folder).requireView();
        // For the folder, open with, save to files and lock are hidden while rename stays.
        for (int row : new int[]{R.id.openWithTextView, R.id.saveToFilesTextView, R.id.lockTextView}) {
            assertEquals(View.GONE, folderSheet.findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, folderSheet.findViewById(R.id.renameTextView).getVisibility());
    }

    @Test
    public void createFolderMakesItOnTheServer() throws Exception {
        // As the folder picker's "new folder" button starts it.
        Intent intent = new Intent(app, CreateFolderActivity.class).putExtra("EXTRAS_PARENT_ID", shareId).putExtra("EXTRAS_SHARE_ID", shareId);
        CreateFolderActivity screen = Robolectric.buildActivity(CreateFolderActivity.class, intent).setup().get();
        // The padded "  Plans " must reach the server as "Plans", so the name is trimmed before it
        // is sent.
        screen.folderNameEditText.setText("  Plans ");
        screen.findViewById(R.id.saveTextView).performClick();
        // Creation runs asynchronously; the screen finishing is the sign that the server call has
        // returned.
        waitFor(screen::isFinishing);

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result intent carries the new folder's internal name, the key used to look it up on
        // the server.
        String created = result.getStringExtra("EXTRAS_INTERNAL_NAME");
        assertEquals("Plans", cloud.node(shareId, created).publicName);
        assertEquals(shareId, cloud.node(shareId, created).parentId);
        assertFalse(cloud.node(shareId, created).file);
    }

    @Test
    public void createFolderRefusesAnEmptyOrTakenNameAndOffline() throws Exception {
        Intent intent = new Intent(app, CreateFolderActivity.class).putExtra("EXTRAS_PARENT_ID", shareId).putExtra("EXTRAS_SHARE_ID", shareId);
        CreateFolderActivity screen = Robolectric.buildActivity(CreateFolderActivity.class, intent).setup().get();
        View save = screen.findViewById(R.id.saveTextView);
        // Three refusals in a row: an empty field, then "Docs", which already exists under the
        // same parent, then a valid name while offline.
        save.performClick();
        assertEquals(app.getString(R.string.cannot_be_empty), screen.folderNameEditText.getError().toString());

        screen.folderNameEditText.setText("Docs");
        save.performClick();
        // The taken name is formatted into the message, giving "Docs" in this case.
        assertEquals(String.format(app.getString(R.string.the_name_file_is_already_taken_please_choose_a_different_name), "Docs"),
                screen.folderNameEditText.getError().toString());

        // Going offline only after the name checks pass means the last click reaches the network
        // check; that error goes to errorMessageTextView, not to the field.
        setOffline(screen);
        screen.folderNameEditText.setText("Plans");
        save.performClick();
        assertEquals(app.getString(R.string.can_t_create_folder_white_offline), screen.errorMessageTextView.getText().toString());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void createFolderRefusesABlankName() throws Exception {
        Intent intent = new Intent(app, CreateFolderActivity.class).putExtra("EXTRAS_PARENT_ID", shareId).putExtra("EXTRAS_SHARE_ID", shareId);
        CreateFolderActivity screen = Robolectric.buildActivity(CreateFolderActivity.class, intent).setup().get();
        // Whitespace alone counts as empty, so this gets the same field error as a blank field and
        // the screen stays open.
        screen.folderNameEditText.setText("   ");
        screen.findViewById(R.id.saveTextView).performClick();
        assertEquals(app.getString(R.string.cannot_be_empty), screen.folderNameEditText.getError().toString());
        assertFalse(screen.isFinishing());
    }

    /**
     * Robolectric records started activities without launching them, so the intent the rename row
     * started is checked and then built into a RenameActivity by hand.
     */
    private RenameActivity openRename() {
        tap(sheet(report), R.id.renameTextView);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RenameActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RenameActivity.class, intent).setup().get();
    }

    @Test
    public void renameChangesTheNameOnTheServer() throws Exception {
        RenameActivity rename = openRename();
        ((EditText) rename.findViewById(R.id.renameEditText)).setText("minutes.txt");
        rename.findViewById(R.id.saveTextView).performClick();
        waitFor(rename::isFinishing);

        // A rename must update both the server node and the local store entry.
        assertEquals("minutes.txt", cloud.node(shareId, report).publicName);
        assertEquals("minutes.txt", local(report).getPublicName());
        assertEquals(app.getString(R.string.file_was_successfully_renamed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameRefusesAnEmptyOrTakenNameAndOffline() throws Exception {
        RenameActivity rename = openRename();
        EditText name = rename.findViewById(R.id.renameEditText);
        View save = rename.findViewById(R.id.saveTextView);
        // A single space gets the same empty-name error as in create folder.
        name.setText(" ");
        save.performClick();
        assertEquals(app.getString(R.string.cannot_be_empty), name.getError().toString());

        name.setText("Docs");
        save.performClick();
        assertEquals(String.format(app.getString(R.string.the_name_file_is_already_taken_please_choose_a_different_name), "Docs"),
                name.getError().toString());

        setOffline(rename);
        name.setText("minutes.txt");
        save.performClick();
        assertEquals(app.getString(R.string.can_t_rename_while_offline),
                ((TextView) rename.findViewById(R.id.errorMessageTextView)).getText().toString());
        assertFalse(rename.isFinishing());
        // After all three refusals, the server name is still the original one.
        assertEquals("report.txt", cloud.node(shareId, report).publicName);
    }

    @Test
    public void renameOfAnItemGoneFromTheStoreFailsAndLeavesTheScreenUsable() throws Exception {
        RenameActivity rename = openRename();
        // Deleting the row through the content provider takes the entry out of the store while the
        // rename screen is open, so the save cannot find it.
        app.getContentResolver().delete(ProviderContract.FilesUris.filesUri, "internal_name=?", new String[]{report});
        ((EditText) rename.findViewById(R.id.renameEditText)).setText("minutes.txt");
        rename.findViewById(R.id.saveTextView).performClick();
        idle();
        // After the failure the save button is enabled again and a failure toast is shown, so the
        // user can retry.
        assertTrue(rename.findViewById(R.id.saveTextView).isEnabled());
        assertEquals(app.getString(R.string.renaming_failed_try_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAfterConfirmationRemovesTheItem() throws Exception {
        tap(sheet(report), R.id.deleteTextView);
        // The confirmation is posted with a delay, which idle() would not run, so the looper clock
        // is advanced by 150 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Fragment confirmation = popup();
        assertTrue(confirmation instanceof ConfirmationPopupFragment);
        assertEquals(app.getString(R.string.are_you_sure_you_want_to_delete_file),
                ((TextView) confirmation.requireView().findViewById(R.id.confirmationTextView)).getText().toString());
        tap(confirmation, R.id.okButton);

        // The server node is deleted first; the local entry disappears afterwards, so each is
        // polled separately.
        waitFor(() -> cloud.node(shareId, report).deleted);
        waitFor(() -> local(report) == null);
        assertNull(popup());
    }

    @Test
    public void deleteOfTheSelectionRemovesEveryItem() throws Exception {
        // A hand-built entry for the share's root is clicked so that the browser shows a folder
        // list of the share's contents.
        FileEntry share = new FileEntry();
        share.setInternalName(shareId);
        share.setShareId(shareId);
        share.setParentId(shareId);
        share.setPublicName("Team");
        ServiceGlobals.mainBus.post(new FileClickEvent(share));
        idle();
        FolderListFragment page = (FolderListFragment) browser.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // A long press starts the selection with its item; a tap adds the next one.
        page.getFolderAdapter().getSelection().setSelectionMode(true);
        page.getFolderAdapter().getSelection().toggleSelection(local(report));
        page.getFolderAdapter().getSelection().toggleSelection(local(folder));

        new FileBrowserClickListener(browser, 2).onClick(null);
        idle();
        // This confirmation is found by its tag rather than through the popup container.
        Fragment confirmation = browser.getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_MULTIPLE_DELETE_CONFIRMATION");
        tap(confirmation, R.id.okButton);

        // Every selected item, the file and the folder alike, must end up deleted on the server
        // and gone from the store.
        waitFor(() -> cloud.node(shareId, report).deleted && cloud.node(shareId, folder).deleted);
        waitFor(() -> local(report) == null && local(folder) == null);
    }

    @Test
    public void alwaysAvailableFlagsTheFileAndDownloadsIt() throws Exception {
        tap(sheet(report), R.id.alwaysAvailableTextView);
        // Tapping the row sets the entry's sync flag and then downloads it; a RefreshEvent must
        // also reach the sync bus.
        waitFor(() -> local(report).getSync());
        waitFor(() -> local(report).getDownloaded());
        assertTrue(sync.last(syncevents.RefreshEvent.class) != null);
        // Opening the sheet again reads the new state, so the row now offers to remove the flag.
        assertEquals(app.getString(R.string.remove_always_available_2),
                ((TextView) sheet(report).requireView().findViewById(R.id.alwaysAvailableTextView)).getText().toString());
    }

    @Test
    public void openWithDownloadsFirstThenOffersOtherApps() throws Exception {
        // Open with starts DownloadFileActivity marked IS_FROM_OPTIONS; only after that screen
        // finishes is the app chooser started.
        tap(sheet(report), R.id.openWithTextView);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadFileActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("IS_FROM_OPTIONS", false));
        DownloadFileActivity download = Robolectric.buildActivity(DownloadFileActivity.class, intent).setup().get();
        waitFor(download::isFinishing);

        assertTrue(local(report).getDownloaded());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a provider content URI built from the share id, the parent id (here
        // also the share id, since report sits at the root), the internal name and the public
        // name.
        assertEquals(Uri.parse("content://com.fenrilix.procloud.provider/files/" + shareId + "/" + shareId + "/" + report + "/report.txt"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveToFilesWritesTheDecryptedCopyToTheChosenPlace() throws Exception {
        // The file is downloaded first, so the document picker opens at once.
        download(report);
        tap(sheet(report), R.id.saveToFilesTextView);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("report.txt", pick.getStringExtra(Intent.EXTRA_TITLE));

        File chosen = new File(app.getFilesDir(), "chosen.txt");
        // Delivers the picker's answer pointing at a file in app storage; the browser must write
        // the decrypted content there, byte for byte equal to TEXT.
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        idle();
        assertArrayEquals(TEXT, Files.readAllBytes(chosen.toPath()));
        assertEquals(app.getString(R.string.successfully_saved_to_files), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveToFilesDownloadsAFileNotOnTheDeviceFirst() throws Exception {
        tap(sheet(report), R.id.saveToFilesTextView);
        // When the file is not on the device, the picker starts only after the download ends; peek
        // polls the queue without taking the intent that the next line reads.
        settle(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertTrue(local(report).getDownloaded());

        File chosen = new File(app.getFilesDir(), "chosen.txt");
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        idle();
        assertArrayEquals(TEXT, Files.readAllBytes(chosen.toPath()));
    }

    @Test
    public void saveToFilesOfAFileWhoseCopyIsGoneWritesNothing() throws Exception {
        download(report);
        // Removing the local copy while the store still marks it downloaded: the picker still
        // opens, but nothing is written and an error toast appears.
        assertTrue(MediaFileManager.instance.buildFile(shareId, shareId, report).delete());
        tap(sheet(report), R.id.saveToFilesTextView);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());

        File chosen = new File(app.getFilesDir(), "lost.txt");
        shadowOf(browser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        idle();
        assertFalse(chosen.exists());
        assertEquals(app.getString(R.string.error_saving_to_files), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingASelectionWhoseLastDownloadFailsSharesTheOthers() throws Exception {
        download(report);
        // The selection pairs the downloaded report with the entry "gone", which the server lacks,
        // so its download fails.
        recordFileTheServerLacks(shareId);

        browser.handleSelection(java.util.Arrays.asList(local(report), local("gone")));
        // The DownloadResultEvent for "gone" marks the moment the failed download has been
        // reported; the chooser must still offer report's URI.
        waitFor(() -> main.events.stream().anyMatch(e -> e instanceof DownloadResultEvent && "gone".equals(((DownloadResultEvent) e).internalName)));
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.fenrilix.procloud.provider/files/" + shareId + "/" + shareId + "/" + report + "/report.txt"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void lockAndPublicLinkAnswerInTheBrowser() throws Exception {
        tap(sheet(report), R.id.lockTextView);
        // The lock answer shows as a banner in the browser and records MAIL as the holder on the
        // server.
        waitFor(() -> browser.getSupportFragmentManager().findFragmentById(R.id.bannerFragmentContainer) instanceof LockedFileBannerFragment);
        assertEquals(MAIL, cloud.node(shareId, report).lockedBy);

        tap(sheet(report), R.id.createPublicLinkTextView);
        waitFor(() -> browser.getSupportFragmentManager().findFragmentById(R.id.bannerFragmentContainer) instanceof PublicLinkBannerFragment);
        // The public link is put on the clipboard; opening it must return the file's exact bytes.
        String link = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(TEXT, in.readAllBytes());
        }
    }

    @Test
    public void detailsShowTheItemAndClose() throws Exception {
        // Show details closes the sheet and starts FileDetailsActivity for the item.
        tap(sheet(report), R.id.showDetailsTextView);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FileDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(popup());
        FileDetailsActivity details = Robolectric.buildActivity(FileDetailsActivity.class, intent).setup().get();
        assertEquals("report.txt", ((TextView) details.findViewById(R.id.fileNameTextView)).getText().toString());
        assertEquals(MAIL, ((TextView) details.findViewById(R.id.byUserValueTextView)).getText().toString());
        assertEquals(app.getString(R.string.cloud), ((TextView) details.findViewById(R.id.syncStatusTextViewValue)).getText().toString());
        details.findViewById(R.id.cancelButton).performClick();
        assertTrue(details.isFinishing());
    }

    /** The share row's options (J54): always available reaches the files of its sub-folders too. */
    @Test
    public void alwaysAvailableOnTheShareFlagsAndDownloadsTheFilesOfItsSubFolders() throws Exception {
        String inner = cloud.add(shareId, folder, "inner.txt", TEXT, MAIL);
        syncAll();
        // Before any folder is opened, the browser's page is the share list, whose rows appear
        // only once the list has loaded.
        app.base.ui.ShareListFragment shares = (app.base.ui.ShareListFragment) browser.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        String name = cloud.node(shareId, shareId).publicName;
        waitFor(() -> Screens.row(shares.recycler, R.id.shareNameTextView, name) != null);
        // The row's right-hand icon opens the share's options in the popup container.
        Screens.row(shares.recycler, R.id.shareNameTextView, name).findViewById(R.id.iconRight).performClick();
        idle();
        tap(popup(), R.id.alwaysAvailableTextView);
        // inner.txt sits one folder below the share root, yet it must be flagged and downloaded
        // too.
        waitFor(() -> local(inner).getSync() && local(inner).getDownloaded());
    }
}
