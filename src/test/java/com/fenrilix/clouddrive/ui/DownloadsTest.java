/*
 * Robolectric tests of downloads started from the file browser UI. setUp uploads a 150000-byte
 * photo.png to a new share, signs in, syncs and clears the recorders, so each test sees only its
 * own events. Tests open files by posting OpenFileEvent, build the DownloadFileActivity that the
 * browser started, and watch toasts, notifications, bus events and FileStore2 rows. The
 * cloud.downloadsHeld latch makes the server hold a download partway through, and the @After
 * method releases it. Other tests seed local copies with copy and drive the settings fragments
 * through clicks, each followed by idling the main looper.
 */
package com.fenrilix.clouddrive.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.folders.download.DownloadFileActivity;
import com.fenrilix.clouddrive.ui.folders.preview.PreviewSlideActivity;
import com.fenrilix.procloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;

import app.backup.GeneralSettingsFragment;
import app.events.DownloadProcessorServiceFinishedEvent;
import app.events.FileClickEvent;
import app.events.OpenFileEvent;
import app.events.dispatch.MediaFileManager;
import app.filedb.FileStore2;
import app.model.sync.FileEntry;
import app.settings.AppSettings;
import app.ui.files.KeepDownloadedFilesFragment;
import events.DownloadRequestEvent;
import events.DownloadResultEvent;

/**
 * Downloads started in the file browser (J56, J57), the image prefetch of the grid (J59), the
 * removal of old copies (J60) and the settings page's period picker and cache deletion (J61, J62).
 */
public class DownloadsTest extends CloudTestCase {
    private final byte[] png = new byte[150_000];
    private String shareId;
    private String photo;

    @Before
    public void setUp() throws Exception {
        startServers();
        for (int i = 0; i < png.length; i++) {
            // The varying byte pattern makes the byte-for-byte check after a download catch
            // shifted or lost data.
            png[i] = (byte) (i * 7);
        }
        shareId = cloud.share(MAIL, "Team " + System.nanoTime());
        photo = cloud.add(shareId, shareId, "photo.png", png, MAIL);
        signIn(MAIL, cloud.domain());
        record();
        syncAndSettle();
    }

    /**
     * A sync ends with the download of always-available files, of which there are none here; once
     * that is over the recorders start afresh.
     */
    private void syncAndSettle() throws InterruptedException {
        syncAll();
        // The recorders are cleared only after the processor that ends every sync has finished, so
        // none of the sync's own events leak into the test.
        waitFor(() -> main.last(DownloadProcessorServiceFinishedEvent.class) != null);
        main.events.clear();
        sync.events.clear();
    }

    @After
    public void openTheLink() {
        CountDownLatch held = cloud.downloadsHeld;
        // The field is set to null before the latch is counted down, so the server sees no latch
        // once the held download is released.
        cloud.downloadsHeld = null;
        if (held != null) {
            held.countDown();
        }
    }

    private FileEntry local(String internalName) {
        return FileStore2.instance.findByInternalName(app, internalName);
    }

    private FileBrowserActivity browser() {
        return Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
    }

    /** Opens a file as its row in the browser does; the download screen it starts is set up. */
    private DownloadFileActivity open(FileBrowserActivity browser, FileEntry file) {
        ServiceGlobals.mainBus.post(new OpenFileEvent(file));
        // getNextStartedActivity takes the intent that the browser started. Building the activity
        // with that same intent gives it the file's extras.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(DownloadFileActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadFileActivity.class, started).setup().get();
    }

    private void waitForToast(int text) throws InterruptedException {
        // Only the latest toast is compared, so an earlier toast with the same text does not end
        // the wait.
        waitFor(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A local copy of a file that the store lists as downloaded at when. */
    private File copy(String name, long when, boolean sync) throws Exception {
        // Inserts a row at the share's root with the given download time and sync flag. The empty
        // file sits at the path buildFile derives from those ids, and createNewFile must return
        // true because no file may already exist there.
        ContentValues values = new ContentValues();
        values.put("share_id", shareId);
        values.put("parent_id", shareId);
        values.put("internal_name", name);
        values.put("downloaded", when);
        values.put("sync", sync ? 1 : 0);
        app.getContentResolver().insert(ProviderContract.FilesUris.filesUri, values);
        File file = MediaFileManager.instance.buildFile(shareId, shareId, name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    private void click(FileBrowserActivity browser, int id) {
        browser.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as fragment transactions,
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FileBrowserActivity generalSettings() {
        FileBrowserActivity browser = browser();
        // Switches to the second tab without animation and idles, so the settings row exists
        // before it is clicked.
        browser.tabViewPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        click(browser, R.id.generalSettingsConstraintLayout);
        return browser;
    }

    @Test
    public void aFileOpenedInTheBrowserIsDownloadedThenPreviewed() throws Exception {
        DownloadFileActivity screen = open(browser(), local(photo));
        // The download screen finishes itself once the download is complete. Its next started
        // activity must then be the preview, carrying the file's internal name.
        waitFor(screen::isFinishing);

        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(PreviewSlideActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(photo, preview.getStringExtra("EXTRAS_INTERNAL_NAME"));
        assertTrue(local(photo).getDownloaded());
        // The URI path is share id, parent id, internal name, then public name. The file is read
        // back through the provider and compared with the uploaded bytes.
        Uri uri = ProviderContract.FilesUris.filesUri.buildUpon().appendPath(shareId).appendPath(shareId)
                .appendPath(photo).appendPath("photo.png").build();
        try (ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void aRunningDownloadShowsItsProgressAndCancelStopsIt() throws Exception {
        cloud.downloadsHeld = new CountDownLatch(1);
        DownloadFileActivity screen = open(browser(), local(photo));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        int percent = shadowOf(progress).getProgress();
        // With the download held, the notification must show progress strictly between 0 and 100.
        assertTrue(percent > 0 && percent < 100);

        screen.findViewById(R.id.cancelButton).performClick();
        // Cancel closes the screen at once. The download then ends with an error, leaving no file,
        // no downloaded flag and no notification.
        assertTrue(screen.isFinishing());
        waitFor(() -> main.last(DownloadResultEvent.class) != null);
        assertNotNull(main.last(DownloadResultEvent.class).error);
        assertFalse(local(photo).getDownloaded());
        assertFalse(MediaFileManager.instance.buildFile(shareId, shareId, photo).exists());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aFileLargerThanTheFreeSpaceIsNotDownloaded() throws Exception {
        // The announced size is the free space plus 2^40 bytes, so it always exceeds what the
        // device has.
        cloud.announce(shareId, photo, MediaFileManager.baseDir.getUsableSpace() + (1L << 40));
        DownloadFileActivity screen = open(browser(), local(photo));

        waitForToast(R.string.insufficient_space_on_the_device);
        assertFalse(screen.isFinishing());
        assertFalse(local(photo).getDownloaded());
        assertFalse(MediaFileManager.instance.buildFile(shareId, shareId, photo).exists());
    }

    @Test
    public void aFileTheServerNoLongerHasFailsToDownload() throws Exception {
        recordFileTheServerLacks(shareId);

        // Opens the row that recordFileTheServerLacks stored under the internal name gone. The
        // failed download leaves the screen open with the failure toast.
        DownloadFileActivity screen = open(browser(), local("gone"));

        waitForToast(R.string.download_failed);
        assertFalse(screen.isFinishing());
        assertFalse(local("gone").getDownloaded());
        assertFalse(MediaFileManager.instance.buildFile(shareId, shareId, "gone").exists());
    }

    /** The browser with the share open, as its row in the share list opens it, then the folders given, in the grid. */
    private FileBrowserActivity grid(String... folders) {
        // A share entry is built by hand and clicked as its row in the share list would be,
        // followed by each folder in order. Clicking the view-mode image then switches the browser
        // to the grid.
        FileBrowserActivity browser = browser();
        FileEntry share = new FileEntry();
        share.setInternalName(shareId);
        share.setShareId(shareId);
        share.setParentId(shareId);
        share.setPublicName("Team");
        share.setAttributes(16);
        ServiceGlobals.mainBus.post(new FileClickEvent(share));
        for (String folder : folders) {
            ServiceGlobals.mainBus.post(new FileClickEvent(local(folder)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        browser.rootShareListFragment.getViewModeImageView().performClick();
        return browser;
    }

    @Test
    public void theGridPrefetchesTheImagesOfItsFolder() throws Exception {
        String second = cloud.add(shareId, shareId, "second.jpg", png, MAIL);
        String notes = cloud.add(shareId, shareId, "notes.txt", png, MAIL);
        syncAndSettle();
        grid();

        // The prefetch runs on the sync bus alone. The main looper is left alone meanwhile: the
        // grid would draw the downloaded images through Glide 3, which needs the support library.
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 20 ms for up to ten seconds, and the assert after the loop reports a
        // timeout. The other image and the text file show that only images are fetched, with
        // exactly two requests.
        while (!(local(photo).getDownloaded() && local(second).getDownloaded()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(local(photo).getDownloaded() && local(second).getDownloaded());
        assertTrue(MediaFileManager.instance.buildFile(shareId, shareId, second).exists());
        assertFalse(local(notes).getDownloaded());
        assertEquals(2, sync.events.stream().filter(e -> e instanceof DownloadRequestEvent).count());
    }

    @Test
    public void theGridPrefetchesTheImagesOfASubFolder() throws Exception {
        // Passing null content adds a folder, so the image inside it takes the folder's id as its
        // parent in buildFile.
        String album = cloud.add(shareId, shareId, "Album", null, MAIL);
        String inside = cloud.add(shareId, album, "inside.png", png, MAIL);
        syncAndSettle();
        grid(album);

        long end = System.currentTimeMillis() + 10_000;
        while (!local(inside).getDownloaded() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(MediaFileManager.instance.buildFile(shareId, album, inside).exists());
        // Only the open sub-folder is prefetched, so the photo at the share root stays
        // undownloaded.
        assertFalse(local(photo).getDownloaded());
    }

    @Test
    public void leavingTheGridStopsThePrefetch() throws Exception {
        String second = cloud.add(shareId, shareId, "second.png", png, MAIL);
        syncAndSettle();
        cloud.downloadsHeld = new CountDownLatch(1);
        FileBrowserActivity browser = grid();
        // The download is under way, held halfway, once its progress shows.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        // A second click on the view-mode image leaves the grid while the first download is held.
        // The held download ends with an error, and the second image is never requested.
        browser.rootShareListFragment.getViewModeImageView().performClick();
        waitFor(() -> main.last(DownloadProcessorServiceFinishedEvent.class) != null && main.last(DownloadResultEvent.class) != null);
        // The latch is released only after the result event, so the download was stopped by
        // leaving the grid and not by the release.
        cloud.downloadsHeld.countDown();

        assertNotNull(main.last(DownloadResultEvent.class).error);
        assertFalse(local(photo).getDownloaded());
        assertFalse(local(second).getDownloaded());
        assertEquals(1, sync.events.stream().filter(e -> e instanceof DownloadRequestEvent).count());
    }

    @Test
    public void theBrowserRemovesCopiesOlderThanTheKeptPeriod() throws Exception {
        // Setting 6 keeps local copies for five minutes.
        AppSettings.instance.getUserSettings().edit().putInt("KEEP_DOWNLOADED_FILES", 6).apply();
        long now = System.currentTimeMillis();
        // old and kept were both downloaded ten minutes ago, and fresh one minute ago. kept
        // carries the sync flag, so only old falls outside the kept period and is removed.
        File old = copy("old", now - 600_000, false);
        File kept = copy("kept", now - 600_000, true);
        File fresh = copy("fresh", now - 60_000, false);

        // Opening the browser is what starts the removal of old copies.
        browser();
        waitFor(() -> !old.exists() && !local("old").getDownloaded());

        assertTrue(kept.exists());
        assertTrue(fresh.exists());
        assertTrue(local("fresh").getDownloaded());
    }

    @Test
    public void thePeriodPickedInTheSettingsIsStored() {
        FileBrowserActivity browser = generalSettings();
        click(browser, R.id.keepDownloadedFilesConstraintLayout);
        KeepDownloadedFilesFragment picker = (KeepDownloadedFilesFragment)
                browser.getSupportFragmentManager().findFragmentById(R.id.settingsFragmentContainer);
        ListView list = picker.requireView().findViewById(R.id.keepDownloadedFilesListView);

        // The item at position 1 stores the value 1, which the settings page then shows as "1
        // week". The picker closes back to GeneralSettingsFragment.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, AppSettings.instance.getKeepDownloadedFiles());
        assertTrue(browser.getSupportFragmentManager().findFragmentById(R.id.settingsFragmentContainer) instanceof GeneralSettingsFragment);
        assertEquals("1 week", ((TextView) browser.findViewById(R.id.keepDownloadedFilesValueTextView)).getText().toString());
    }

    @Test
    public void confirmingTheCacheDeletionRemovesTheDownloadedCopies() throws Exception {
        File plain = copy("plain", System.currentTimeMillis(), false);
        File offline = copy("offline", System.currentTimeMillis(), true);
        FileBrowserActivity browser = generalSettings();
        click(browser, R.id.deleteCacheConstraintLayout);

        // Confirming in the dialog deletes the copy without the sync flag and keeps the offline
        // one. The dialog's OK button is gone afterwards.
        click(browser, R.id.okButton);
        waitFor(() -> !plain.exists() && !local("plain").getDownloaded());

        assertTrue(offline.exists());
        assertTrue(local("offline").getDownloaded());
        assertNull(browser.findViewById(R.id.okButton));
    }
}
