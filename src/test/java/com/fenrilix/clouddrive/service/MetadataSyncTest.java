/*
 * Drives the metadata sync engine against local cloud servers. Each test starts the servers,
 * creates a share holding report.txt, signs in and starts recording sync-bus and main-bus events.
 * It then posts requests on the sync bus and checks the recorded events, the provider tables and
 * the FileStore2 rows. Several tests hold the cloud object's monitor so that its replies wait,
 * which lets them post a logout, a catch-up or a stop while work is in flight.
 * MetadataSyncEngine's static isRunning, domainsDone and sharesDone are polled, and one test sets
 * isRunning directly.
 */
package com.fenrilix.clouddrive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.provider.CloudDriveDbHelper;
import com.fenrilix.clouddrive.provider.ProviderContract;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.events.DownloadProcessorServiceFinishedEvent;
import app.filedb.FileStore2;
import app.model.sync.FileEntry;
import deviceevents.LogoutEvent;
import events.DomainMasterResultEvent;
import events.DownloadRequestEvent;
import events.DownloadResultEvent;
import events.FetchChunkResultEvent;
import events.ImageGalleryFinishEvent;
import events.ImageGalleryRequest;
import events.LoadDomainsEvent;
import events.MetadataSyncFinishedEvent;
import events.ResetEvent;
import events.ShareSyncEvent;
import events.StopImageGalleryRequest;
import migration.DatabaseMigrationEvent;
import events.TimerEvent;
import sync.MetadataSyncRequest;
import timber.log.Timber;

/** Metadata sync and push (J16-J22): the hub's push, the reset, the migration and the requests. */
public class MetadataSyncTest extends CloudTestCase {
    private String shareId;
    private String report;

    @Before
    public void setUp() throws Exception {
        startServers();
        // nanoTime makes the share name unique, so shares left over from earlier tests on the same
        // server cannot collide with it.
        shareId = cloud.share(MAIL, "Pushed " + System.nanoTime());
        // report holds the internal name that the server returned for report.txt. Tests look up
        // the local row by that name, not by the public name.
        report = cloud.add(shareId, shareId, "report.txt", "first".getBytes(StandardCharsets.UTF_8), MAIL);
        signIn(MAIL, cloud.domain());
        record();
    }

    /**
     * Returns null until a sync has stored the file, which is why the waits below test for null
     * first.
     */
    private FileEntry local(String internalName) {
        return FileStore2.instance.findByInternalName(app, internalName);
    }

    /** A forced sync, waited for until the engine is idle: the sync before may report its end twice. */
    private void syncFully() throws InterruptedException {
        syncAll();
        waitFor(() -> !MetadataSyncEngine.isRunning.get());
    }

    /**
     * isInstance also counts subclasses of the given event type.
     */
    private long count(List<Object> events, Class<?> type) {
        return events.stream().filter(type::isInstance).count();
    }

    @Test
    public void aChangeMadeElsewhereArrivesThroughThePush() throws Exception {
        syncFully();
        // The rename and the add are made only once the server reports this client listening on
        // the share, so they reach it through the push rather than a pull.
        waitFor(() -> cloud.listening(shareId, MAIL));

        cloud.rename(shareId, report, "final.txt");
        String added = cloud.add(shareId, shareId, "notes.txt", new byte[3], "bob@example.com");

        waitFor(() -> local(added) != null && "final.txt".equals(local(report).getPublicName()));
        // Only one LoadDomainsEvent is recorded, and it comes from the sync above. The push
        // therefore synced this share without loading the domains again.
        assertEquals(shareId, sync.last(ShareSyncEvent.class).shareId);
        assertEquals(1, count(sync.events, LoadDomainsEvent.class));
    }

    @Test
    public void logoutStopsARunningSync() throws Exception {
        // While the test holds the stand-in, its answers wait: the sync asked for keeps running.
        synchronized (cloud) {
            // Both the forced request and the logout are posted while the server's replies wait.
            // The sync is still running when the logout's TimerEvent arrives.
            ServiceGlobals.syncBus.post(new MetadataSyncRequest(true));
            ServiceGlobals.mainBus.post(new LogoutEvent());
            waitFor(() -> main.last(TimerEvent.class) != null);
        }
        // Releasing the monitor lets the held domain result arrive, but the reset has already
        // cleared the shares, so no MetadataSyncFinishedEvent may follow.
        waitFor(() -> sync.last(DomainMasterResultEvent.class) != null);

        assertNotNull(sync.last(ResetEvent.class));
        assertNull(sync.last(MetadataSyncFinishedEvent.class));
        try (Cursor c = app.getContentResolver().query(ProviderContract.SharesUris.uri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // A new sync afterwards rebuilds the data, and the file is back under its original name.
        syncFully();
        assertEquals("report.txt", local(report).getPublicName());
    }

    @Test
    public void aCatchUpDuringAFullSyncLetsItFinishAndTheNextPullSyncs() throws Exception {
        String behind = cloud.share(MAIL, "Behind " + System.nanoTime());
        cloud.add(behind, behind, "plan.txt", new byte[2], MAIL);
        String current = cloud.share(MAIL, "Current " + System.nanoTime());
        syncFully();
        ContentValues tick = new ContentValues();
        // Setting last_applied_journal_tick_local to 0 on two shares makes them behind, while
        // current stays up to date.
        tick.put("last_applied_journal_tick_local", 0);
        app.getContentResolver().update(ProviderContract.SharesUris.uri, tick, "share_id IN (?,?)", new String[]{shareId, behind});

        // The domain's task waits before its shares' requests until the test holds the stand-in:
        // the two shares behind then wait for it, and those up to date are counted done at once.
        CountDownLatch reached = new CountDownLatch(1);
        CountDownLatch held = new CountDownLatch(1);
        // The tree blocks whichever thread logs the domain-master line for up to one minute, until
        // held is counted down. This pauses the engine at a known point.
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                if (message.startsWith("Process domain master total shares count")) {
                    reached.countDown();
                    try {
                        held.await(1, TimeUnit.MINUTES);
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again so the interrupted thread can still see
                        // it.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        // The finish count is taken before the request, so a late second finish from the earlier
        // sync cannot satisfy the wait below.
        long finished = count(sync.events, MetadataSyncFinishedEvent.class);
        Timber.plant(tree);
        try {
            ServiceGlobals.syncBus.post(new MetadataSyncRequest(true));
            waitFor(() -> reached.getCount() == 0);
            synchronized (cloud) {
                held.countDown();
                // One domain is done and at least one up-to-date share has been counted, while the
                // two behind shares still wait on the monitor. Only then is the catch-up for
                // current posted, during the full sync.
                waitFor(() -> MetadataSyncEngine.domainsDone.get() == 1 && MetadataSyncEngine.sharesDone.get() > 0);
                ServiceGlobals.syncBus.post(new ShareSyncEvent(current, cloud.domain(), false));
            }
        } finally {
            // Uprooting in finally keeps the blocking tree from catching later tests if a wait
            // above fails.
            Timber.uproot(tree);
        }
        waitFor(() -> count(sync.events, MetadataSyncFinishedEvent.class) > finished && !MetadataSyncEngine.isRunning.get());
        // A chunk result for current shows that the catch-up fetched the share, rather than being
        // dropped because a sync was running.
        assertTrue(sync.events.stream().anyMatch(e -> e instanceof FetchChunkResultEvent && current.equals(((FetchChunkResultEvent) e).shareId)));

        // The next pull runs a sync of its own.
        syncFully();
    }

    /**
     * Reads file_type for one row through the provider. The row must exist, and a null column
     * value comes back as null.
     */
    private String fileType(String internalName) {
        try (Cursor c = app.getContentResolver().query(ProviderContract.FilesUris.filesUri, new String[]{"file_type"},
                "internal_name=?", new String[]{internalName}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test
    public void theMigrationAfterAnUpgradeFillsTheFileType() throws Exception {
        syncFully();
        // The database as version 13 left it, without the file type.
        CloudDriveDbHelper helper = CloudDriveDbHelper.companion.getInstance(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Dropping the columns and lowering the version recreates the old schema. Closing the
        // helper means the next open of the database goes through the upgrade path of
        // SQLiteOpenHelper.
        db.execSQL("ALTER TABLE virtual_files DROP COLUMN file_type");
        db.execSQL("ALTER TABLE managed_shares DROP COLUMN company_name");
        db.setVersion(13);
        helper.close();
        assertNull(fileType(report));

        syncFully();
        // The migration fills the column while its event is dispatched, maybe before the recorder sees it.
        waitFor(() -> "txt".equals(fileType(report)) && sync.last(DatabaseMigrationEvent.class) != null);
    }

    @Test
    public void aForcedRequestSyncsEvenRightAfterAnother() throws Exception {
        syncFully();

        // A non-forced request right after a finished sync does not load domains, so the count
        // stays at 1. The forced request in syncFully loads them again, raising it to 2.
        ServiceGlobals.syncBus.post(new MetadataSyncRequest(false));
        assertEquals(1, count(sync.events, LoadDomainsEvent.class));
        syncFully();
        assertEquals(2, count(sync.events, LoadDomainsEvent.class));
    }

    @Test
    public void aDomainWhoseGatewayFailsIsLoggedAndTheSyncFinishes() throws Exception {
        // A copy-on-write list is used because sync threads append log lines while the test thread
        // reads the list.
        List<String> log = new CopyOnWriteArrayList<>();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                log.add(message);
            }
        };
        Timber.plant(tree);
        try {
            // Signs in with a second domain whose gateway fails, next to the working one.
            signIn(MAIL, cloud.domain(), "other.test:1");
            syncFully();
        } finally {
            Timber.uproot(tree);
        }

        // Passing log.toString() as the message prints every captured line if the assert fails.
        // The expected line ends with the "; " separator after the domain.
        assertTrue(log.toString(), log.contains("FAILED_DOMAINS_IN_LAST_SYNC: other.test:1; "));
        assertEquals("report.txt", local(report).getPublicName());
    }

    @Test
    public void theThumbnailViewsRequestFetchesImagesUntilTheListViewStopsIt() throws Exception {
        String first = cloud.add(shareId, shareId, "a.jpg", new byte[]{1, 2, 3}, MAIL);
        String second = cloud.add(shareId, shareId, "b.jpg", new byte[]{4, 5, 6}, MAIL);
        syncFully();
        // The refresh that ends every sync runs its processor first.
        waitFor(() -> main.last(DownloadProcessorServiceFinishedEvent.class) != null);

        // The stand-in holds the first download back until the stop has come. A sync that reported
        // its end twice may still finish a refresh, so the stop's finish is counted from here.
        long finished = count(main.events, DownloadProcessorServiceFinishedEvent.class);
        // While the server holds its replies, the stop arrives before the first gallery download
        // can finish. Only one DownloadRequestEvent, for the first name in order, is sent.
        synchronized (cloud) {
            ServiceGlobals.syncBus.post(new ImageGalleryRequest(shareId, shareId, "public_name ASC LIMIT 1"));
            ServiceGlobals.syncBus.post(new StopImageGalleryRequest(shareId, shareId));
        }
        // The finish count is compared with the value taken above, so only a processor run started
        // after the stop ends the wait.
        waitFor(() -> main.last(DownloadResultEvent.class) != null && count(main.events, DownloadProcessorServiceFinishedEvent.class) > finished);

        assertEquals(1, count(sync.events, DownloadRequestEvent.class));
        assertEquals(first, sync.last(DownloadRequestEvent.class).internalName);
        assertNull(main.last(ImageGalleryFinishEvent.class));
        assertFalse(local(second).getDownloaded());

        // With nothing held, a new request runs the gallery to its finish event, and both images
        // end up downloaded.
        ServiceGlobals.syncBus.post(new ImageGalleryRequest(shareId, shareId, "public_name ASC LIMIT 1"));
        waitFor(() -> main.last(ImageGalleryFinishEvent.class) != null);
        assertTrue(local(first).getDownloaded());
        assertTrue(local(second).getDownloaded());
    }

    @Test
    public void anEmptyDomainListEndsTheSyncAtOnce() throws Exception {
        // An empty domain list must leave isRunning false without any share being synced.
        syncThrough(new LoadDomainsEvent(new ArrayList<>()));
        assertFalse(MetadataSyncEngine.isRunning.get());
    }

    @Test
    public void aSyncThatNeverEndsIsFoundStuckAndANewOneRuns() throws Exception {
        syncFully();
        // A sync that never ended: the engine still counts as running, and its status stays put.
        MetadataSyncEngine.isRunning.set(true);
        ServiceGlobals.syncBus.post(new MetadataSyncRequest(true));
        // The first forced request is sent while the flag is set. The others follow after a pause
        // of just over a second. syncThrough must still see a complete sync, so the stale flag
        // cannot block the engine for good.
        Thread.sleep(1100);
        for (int i = 0; i < 5; i++) {
            ServiceGlobals.syncBus.post(new MetadataSyncRequest(true));
        }
        syncThrough(new MetadataSyncRequest(true));
    }

    @Test
    public void stoppingAQueuedGalleryLeavesTheDownloadUnderWayAlone() throws Exception {
        cloud.add(shareId, shareId, "a.jpg", new byte[]{1, 2, 3}, MAIL);
        syncFully();
        waitFor(() -> main.last(DownloadProcessorServiceFinishedEvent.class) != null);

        long requests = count(sync.events, DownloadRequestEvent.class);
        // The first gallery's download is under way while its reply waits. Stopping the queued
        // "elsewhere" gallery must not send another request or cancel that download, so the first
        // gallery still reaches its finish event.
        synchronized (cloud) {
            ServiceGlobals.syncBus.post(new ImageGalleryRequest(shareId, shareId, "public_name ASC LIMIT 1"));
            ServiceGlobals.syncBus.post(new ImageGalleryRequest(shareId, "elsewhere", null));
            ServiceGlobals.syncBus.post(new StopImageGalleryRequest(shareId, "elsewhere"));
            assertEquals(requests + 1, count(sync.events, DownloadRequestEvent.class));
        }
        waitFor(() -> main.last(ImageGalleryFinishEvent.class) != null);
    }

    /**
     * Counts every live thread in the JVM that has a ScheduledThreadPoolExecutor DelayedWorkQueue
     * frame in its stack, which covers idle scheduled-pool workers. The test compares this count
     * against a baseline taken earlier, not against zero.
     */
    private static long pushSchedulers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).count();
    }

    @Test
    public void aPushsDebounceLeavesNoThreadBehindOnceIdle() throws Exception {
        syncFully();
        long before = pushSchedulers();
        waitFor(() -> cloud.listening(shareId, MAIL));
        String added = cloud.add(shareId, shareId, "notes.txt", new byte[3], "bob@example.com");
        waitFor(() -> local(added) != null);

        // Each sync sets the push up anew: a thread that its debounce kept would stay for good.
        waitOutPushes();
        // The count must fall back to the baseline taken before the push, so the push's debounce
        // has left no scheduler thread running.
        waitFor(() -> pushSchedulers() <= before);
    }
}
