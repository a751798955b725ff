package com.fenrilix.clouddrive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;

import org.junit.Before;
import org.junit.Test;

import app.filedb.FileStore2;
import app.model.sync.FileEntry;
import app.settings.AppSettings;

/** The client gateway of the stand-in, reached through the full metadata sync. */
public class GatewayTest extends CloudTestCase {
    private String shareId;
    private String folder;
    private String report;

    @Before
    public void setUp() throws Exception {
        startServers();
        cloud.user(MAIL).firstName = "Ann";
        cloud.user(MAIL).title = "Engineer";
        shareId = cloud.share(MAIL, "Team " + System.nanoTime());
        folder = cloud.add(shareId, shareId, "Plans", null, MAIL);
        report = cloud.add(shareId, folder, "report.txt", "first".getBytes("UTF-8"), MAIL);
        signIn(MAIL, cloud.domain());
        record();
    }

    @Test
    public void fullSyncStoresProfileSharesAndFiles() throws Exception {
        syncAll();

        SharedPreferences settings = AppSettings.instance.getUserSettings();
        assertEquals("Ann", settings.getString("USER_FIRST_NAME", null));
        assertEquals("Engineer", settings.getString("USER_TITLE", null));
        assertEquals(cloud.domain(), AppSettings.instance.getPrimaryDomain());
        assertEquals(MAIL, AppSettings.instance.getUserMail());
        assertEquals("filecache01." + cloud.domain(), app.getFileCacheUrl(cloud.domain()));
        try (Cursor c = app.getContentResolver().query(ProviderContract.SharesUris.uri,
                new String[]{"share_name", "vshare_server_url", "status", "last_applied_journal_tick_local"},
                "share_id=?", new String[]{shareId}, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).startsWith("Team "));
            assertEquals(cloud.domain(), c.getString(1));
            assertEquals(1, c.getInt(2));
            assertEquals(3, c.getLong(3));
        }
        FileEntry file = FileStore2.instance.findByInternalName(app, report);
        assertEquals("report.txt", file.getPublicName());
        assertEquals(folder, file.getParentId());
        assertEquals(5, file.getFileSize());
        assertTrue(FileStore2.instance.hasChildren(app, shareId));
    }

    @Test
    public void catchUpBringsAChangeMadeElsewhere() throws Exception {
        syncAll();
        cloud.rename(shareId, report, "final.txt");
        String added = cloud.add(shareId, shareId, "notes.txt", new byte[3], "bob@example.com");

        syncThrough(new events.ShareSyncEvent(shareId, cloud.domain(), false));

        assertEquals("final.txt", FileStore2.instance.findByInternalName(app, report).getPublicName());
        assertEquals("bob@example.com", FileStore2.instance.findByInternalName(app, added).getUser());
    }
}
