/*
 * Exercises the local upload queue: files are queued with FileImporter.importBytes into a share
 * made for each test, and an upload run starts when an ImportUploadEvent is posted. Each test
 * first opens the browser and waits until the upload run after its own sync is over, so later
 * imports stay queued until the test acts. The tests then check the queue screen's rows and the
 * cancelling of one, the state and options of a file once it is uploaded, and the progress a large
 * upload shows in both the queue and the browser.
 */
package com.fenrilix.clouddrive.ui.upload;

import static com.fenrilix.clouddrive.ui.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.service.ServiceGlobals;
import com.fenrilix.clouddrive.ui.Screens;
import com.fenrilix.clouddrive.ui.folders.FileBrowserActivity;
import com.fenrilix.clouddrive.ui.upload.queue.UploadQueueActivity;
import com.fenrilix.procloud.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.base.ui.FolderListFragment;
import app.base.ui.ShareListFragment;
import app.events.dispatch.MediaFileManager;
import app.events.model.UploadFinishedEvent;
import app.events.status.ImportUploadEvent;
import app.filedb.FileRecord;
import app.filedb.FileStore;
import app.filedb.FileStore2;
import app.fileimport.FileImporter;
import app.fileimport.UploadManager;
import app.fileoptions.FileOptionsFragment;
import app.model.sync.FileEntry;

/** The upload queue screen (J64) and cancelling one upload from it (J65); the run goes on (J63). */
public class UploadQueueTest extends CloudTestCase {
    private String shareName;
    private String shareId;

    @Before
    public void setUp() throws Exception {
        startServers();
        // The nanoTime suffix keeps the share's name apart from earlier runs' shares, since rows
        // are found by name.
        shareName = "Queue " + System.nanoTime();
        shareId = cloud.share(MAIL, shareName);
        signIn(MAIL, cloud.domain());
        record();
        syncAll();
        // The run that the end of the sync starts finds an empty queue.
        waitFor(() -> sync.last(ImportUploadEvent.class) != null && !UploadManager.Companion.getUploading().get());
    }

    @Test
    public void theQueueScreenListsPendingUploadsAndCancelsOne() throws Exception {
        // The browser syncs when it opens, and an upload run follows the sync.
        int imports = sync.events.size();
        // The earlier count marks the sync events that existed before the browser opened, so only
        // later events count in the wait below.
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        // The run counts as over only when an ImportUploadEvent has been seen since the count and
        // the uploading flag is down; the flag alone could be down before the run starts.
        waitFor(() -> sync.events.subList(imports, sync.events.size()).stream().anyMatch(e -> e instanceof ImportUploadEvent)
                && !UploadManager.Companion.getUploading().get());
        FileImporter.importBytes(app, "first".getBytes(StandardCharsets.UTF_8), "first.txt", shareId, shareId);
        FileImporter.importBytes(app, "second".getBytes(StandardCharsets.UTF_8), "second.txt", shareId, shareId);
        // Finds the internal name of first.txt among the queued records; it stays null if none
        // matches, and the last match wins if several do.
        String first = null;
        for (FileRecord record : FileStore.getAllFiles(app)) {
            if (record.publicName.equals("first.txt")) {
                first = record.internalName;
            }
        }
        // Drops the intent started earlier, so the next call returns the one the status bar click
        // starts.
        Screens.lastStarted();
        browser.findViewById(R.id.uploadStatusBarConstraintLayout).performClick();
        Intent queue = Screens.lastStarted();
        assertEquals(UploadQueueActivity.class.getName(), queue.getComponent().getClassName());

        UploadQueueActivity screen = Robolectric.buildActivity(UploadQueueActivity.class, queue).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> row(list, R.id.fileNameTextView, "first.txt") != null && row(list, R.id.fileNameTextView, "second.txt") != null);
        // Exactly the two imports are queued.
        assertEquals(2, list.getAdapter().getItemCount());

        // The right icon of the first.txt row cancels that upload.
        row(list, R.id.fileNameTextView, "first.txt").findViewById(R.id.iconRight).performClick();
        waitFor(() -> main.last(UploadFinishedEvent.class) != null);
        // getFirstFile gives null once the queue store holds no record.
        waitFor(() -> FileStore.getFirstFile(app) == null);

        // Only files are collected, so folders in the share do not count.
        List<String> names = new ArrayList<>();
        for (FileEntry entry : FileStore2.instance.listChildren(app, shareId)) {
            if (entry.isFile()) {
                names.add(entry.getPublicName());
            }
        }
        assertEquals(List.of("second.txt"), names);
        // The cancelled file has no local entry any more, and its copy in the upload dir is
        // deleted.
        assertNull(FileStore2.instance.findByInternalName(app, first));
        assertFalse(new File(MediaFileManager.instance.getUploadDir(), first).exists());
        // The open queue screen empties as well.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    /** The browser, once the upload run after its own sync is over, with the share opened from its row. */
    private FileBrowserActivity openShare() throws Exception {
        int imports = sync.events.size();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        waitFor(() -> sync.events.subList(imports, sync.events.size()).stream().anyMatch(e -> e instanceof ImportUploadEvent)
                && !UploadManager.Companion.getUploading().get());
        // The page shown first must be the share list; the cast throws otherwise.
        RecyclerView shares = ((ShareListFragment) page(browser)).recycler;
        waitFor(() -> row(shares, R.id.shareNameTextView, shareName) != null);
        row(shares, R.id.shareNameTextView, shareName).performClick();
        waitFor(() -> page(browser) instanceof FolderListFragment);
        return browser;
    }

    private static Fragment page(FileBrowserActivity browser) {
        return browser.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void anUploadedNewFileBecomesAnOrdinaryFileWithItsOptions() throws Exception {
        FileBrowserActivity browser = openShare();
        FileImporter.importBytes(app, "new".getBytes(StandardCharsets.UTF_8), "new.txt", shareId, shareId);
        // The browser's own run is over by now, so a new run is started by posting the event on
        // the sync bus.
        ServiceGlobals.syncBus.post(new ImportUploadEvent());
        waitFor(() -> main.last(UploadFinishedEvent.class) != null);
        // Syncs again after the upload so that the local listing reflects the cloud.
        syncAll();

        RecyclerView files = ((FolderListFragment) page(browser)).recyclerView;
        waitFor(() -> row(files, R.id.fileNameTextView, "new.txt") != null);
        View options = row(files, R.id.fileNameTextView, "new.txt").findViewById(R.id.iconRight);
        assertEquals(View.VISIBLE, options.getVisibility());
        // get(0) is new.txt, the share's only entry, and state 0 is checked for it after the
        // upload.
        assertEquals(0, FileStore2.instance.listChildren(app, shareId).get(0).getState());
        options.performClick();
        // Idles the looper so the options popup is committed before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.getSupportFragmentManager().findFragmentById(R.id.popupFragmentContainer) instanceof FileOptionsFragment);
    }

    @Test
    public void theQueueRowShowsTheProgressOfItsUpload() throws Exception {
        FileBrowserActivity browser = openShare();
        // Ten million zero bytes make the upload last long enough for a progress above 0% to be
        // seen while it runs.
        FileImporter.importBytes(app, new byte[10_000_000], "big.bin", shareId, shareId);
        // The queue screen is opened before the run starts, so big.bin is listed there from the
        // beginning.
        browser.findViewById(R.id.uploadStatusBarConstraintLayout).performClick();
        UploadQueueActivity screen = Robolectric.buildActivity(UploadQueueActivity.class, Screens.lastStarted()).setup().get();
        RecyclerView queued = screen.findViewById(R.id.recyclerView);
        RecyclerView files = ((FolderListFragment) page(browser)).recyclerView;

        ServiceGlobals.syncBus.post(new ImportUploadEvent());
        // Both rows of the file, the queue's and the browser's, show the running upload.
        waitFor(() -> {
            View queuedRow = row(queued, R.id.fileNameTextView, "big.bin"), fileRow = row(files, R.id.fileNameTextView, "big.bin");
            // The queue row must show a progress other than "0%", while the browser row is only
            // checked for a visible progress view.
            return queuedRow != null && fileRow != null && !"0%".contentEquals(((TextView) queuedRow.findViewById(R.id.progressTextView)).getText())
                    && fileRow.findViewById(R.id.progressTextView).getVisibility() == View.VISIBLE;
        });
    }
}
