/*
 * Covers two paths that need no servers. The first is StartupReceiver's boot handling, which
 * schedules the timed wipe from the stored AUTOWIPE time; alarms are read back through
 * Robolectric's ShadowAlarmManager. The second is an upload task posted on the sync bus, checked
 * through the queue, the file record and the bytes on disk.
 */
package com.fenrilix.clouddrive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.fenrilix.clouddrive.AppTestCase;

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

/** Jobs that run without a server: the wipe alarm and cancelling an upload. */
public class BackgroundJobsTest extends AppTestCase {

    @Test
    public void bootRearmsTheTimedWipe() {
        // The wipe time is stored in epoch milliseconds. Boot must schedule an RTC alarm at
        // exactly this time whose PendingIntent starts TimedWipeIntentService.
        AppSettings.instance.getUserSettings().edit().putLong("AUTOWIPE", 1_900_000_000_000L).apply();

        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(1_900_000_000_000L, alarm.triggerAtTime);
        assertEquals(TimedWipeIntentService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootWithoutAWipeTimeSetsNoAlarm() {
        // With no AUTOWIPE value stored, boot leaves no scheduled alarm.
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void cancelledUploadLeavesTheQueue() throws Exception {
        // Importing queues the bytes in the upload directory under the record's internal name. The
        // share id is also passed as the parent, so the file sits at the share root.
        FileImporter.importBytes(app, new byte[]{1, 2, 3}, "scan.pdf", "s1", "s1");
        FileRecord queued = FileStore.getFirstFile(app);
        File bytes = new File(MediaFileManager.instance.getUploadDir(), queued.internalName);
        assertTrue(bytes.exists());

        // The assertions follow the post directly, so the task is expected to be handled before
        // post returns. It must remove the queue entry, the file record and the copied bytes.
        ServiceGlobals.syncBus.post(new UploadTask(queued));

        assertNull(FileStore.getFirstFile(app));
        assertNull(FileStore2.instance.findByInternalName(app, queued.internalName));
        assertFalse(bytes.exists());
    }
}
