package com.fenrilix.clouddrive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.fenrilix.clouddrive.AppTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import app.events.dispatch.MediaFileManager;
import app.events.service.UploadTask;
import app.filedb.FileRecord;
import app.filedb.FileStore;
import app.filedb.FileStore2;
import app.fileimport.FileImporter;
import app.settings.AppSettings;
import deviceevents.CleanupEvent;

/** Jobs that run without a server: the wipe alarm, old copies and cancelling an upload. */
public class BackgroundJobsTest extends AppTestCase {

    @Test
    public void bootRearmsTheTimedWipe() {
        AppSettings.instance.getUserSettings().edit().putLong("AUTOWIPE", 1_900_000_000_000L).apply();

        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(1_900_000_000_000L, alarm.triggerAtTime);
        assertEquals(TimedWipeIntentService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private File downloaded(String name, long when, boolean sync) throws Exception {
        ContentValues values = new ContentValues();
        values.put("share_id", "s1");
        values.put("parent_id", "s1");
        values.put("internal_name", name);
        values.put("downloaded", when);
        values.put("sync", sync ? 1 : 0);
        app.getContentResolver().insert(ProviderContract.FilesUris.filesUri, values);
        File file = MediaFileManager.instance.buildFile("s1", "s1", name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void oldCopiesGoUnlessAlwaysAvailable() throws Exception {
        // Setting 6 keeps local copies for five minutes.
        AppSettings.instance.getUserSettings().edit().putInt("KEEP_DOWNLOADED_FILES", 6).apply();
        long now = System.currentTimeMillis();
        File old = downloaded("old", now - 600_000, false);
        File kept = downloaded("kept", now - 600_000, true);
        File fresh = downloaded("fresh", now - 60_000, false);

        ServiceGlobals.mainBus.post(new CleanupEvent());
        waitFor(() -> !old.exists() && FileStore2.instance.findByInternalName(app, "old").getDownloaded() == false);

        assertTrue(kept.exists());
        assertTrue(fresh.exists());
        assertTrue(FileStore2.instance.findByInternalName(app, "fresh").getDownloaded());
    }

    @Test
    public void cancelledUploadLeavesTheQueue() throws Exception {
        FileImporter.importBytes(app, new byte[]{1, 2, 3}, "scan.pdf", "s1", "s1");
        FileRecord queued = FileStore.getFirstFile(app);
        File bytes = new File(MediaFileManager.instance.getUploadDir(), queued.internalName);
        assertTrue(bytes.exists());

        ServiceGlobals.syncBus.post(new UploadTask(queued));

        assertNull(FileStore.getFirstFile(app));
        assertNull(FileStore2.instance.findByInternalName(app, queued.internalName));
        assertFalse(bytes.exists());
    }
}
