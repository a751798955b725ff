/*
 * Checks that TimedWipeIntentService's handler removes local data. The test seeds one row in each
 * of the shares, files and downloads tables, creates a file under MediaFileManager's base
 * directory and saves credentials. It then registers a Probe on both buses, runs the handler on
 * the test thread and waits for its TimerEvent. Afterwards it expects the three tables to be
 * empty, the base directory to be gone and the password to be cleared, while the mail address is
 * kept.
 */
package com.fenrilix.clouddrive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenrilix.clouddrive.AppTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.events.dispatch.MediaFileManager;
import app.events.service.ClearSharesEvent;
import app.settings.AppSettings;
import events.ClearDownloadsEvent;
import events.ResetEvent;
import events.TimerEvent;

/** Family E1: the timed wipe posts the logout that MaintenanceService wipes the device on. */
public class LogoutWipeTest extends AppTestCase {
    /**
     * The probe is registered on both buses, so each handler may be called from either one. done
     * is volatile because it is written by a bus handler and read by the polling loop in waitFor.
     */
    public static class Probe {
        final List<Object> sync = new ArrayList<>();
        volatile TimerEvent done;

        @Subscribe public void onReset(ResetEvent e) { sync.add(e); }
        @Subscribe public void onClearDownloads(ClearDownloadsEvent e) { sync.add(e); }
        @Subscribe public void onClearShares(ClearSharesEvent e) { sync.add(e); }
        @Subscribe public void onTimer(TimerEvent e) { done = e; }
    }

    private void insert(Uri uri, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        app.getContentResolver().insert(uri, values);
    }

    @Test
    public void timedWipeRemovesEveryLocalTrace() throws Exception {
        insert(ProviderContract.SharesUris.uri, "share_id", "s1");
        insert(ProviderContract.FilesUris.filesUri, "internal_name", "f1");
        insert(ProviderContract.DownloadsUris.uri, "internal_name", "u1");
        // The arguments are the share id, the parent id and the internal name, matching the rows
        // inserted above. createNewFile must return true so that a real file exists for the wipe
        // to remove.
        File local = MediaFileManager.instance.buildFile("s1", "s1", "f1");
        local.getParentFile().mkdirs();
        assertTrue(local.createNewFile());
        AppSettings.saveCredentials("ann@example.com", "secret", "device");
        Probe probe = new Probe();
        ServiceGlobals.syncBus.register(probe);
        ServiceGlobals.mainBus.register(probe);

        // The handler is called directly with a null intent instead of through a started service,
        // so the test relies only on the events it posts.
        new TimedWipeIntentService().onHandleIntent(null);
        waitFor(() -> probe.done != null);

        assertEquals(3, probe.done.code);
        // Reset, clear-downloads and clear-shares should each arrive once, whichever bus carries
        // them. A duplicate of any of them would make the count 4.
        assertEquals(3, probe.sync.size());
        for (Uri uri : new Uri[]{ProviderContract.SharesUris.uri, ProviderContract.FilesUris.filesUri, ProviderContract.DownloadsUris.uri}) {
            try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                assertEquals(0, c.getCount());
            }
        }
        assertFalse(MediaFileManager.baseDir.exists());
        // Only the password is cleared. The mail address must survive the wipe, so the credentials
        // are not dropped as a whole.
        assertNull(AppSettings.instance.getUserSettings().getString("PASSWORD", null));
        assertEquals("ann@example.com", AppSettings.instance.getUserMail());
    }
}
