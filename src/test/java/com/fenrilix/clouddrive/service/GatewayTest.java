/*
 * Checks what a full metadata sync through the client gateway stores locally: profile fields in
 * user settings, the share row with its server URL and journal tick, and the file tree. setUp
 * seeds a profile and a share holding one folder with a five-byte file, then signs in and starts
 * recording events. Each test runs syncAll itself before acting. Later tests post requests on
 * ServiceGlobals.mainBus and wait on main for the reply event.
 */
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

import app.events.model.CreatePublicLinkEvent;
import app.events.model.LinkResult;
import app.filedb.FileStore2;
import app.responses.ProfileUpdatedEvent;
import user.json.UserProfile;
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
        // nanoTime gives the share a distinct name on each run.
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
        // The file cache host is the sign-in domain with a filecache01 prefix.
        assertEquals("filecache01." + cloud.domain(), app.getFileCacheUrl(cloud.domain()));
        try (Cursor c = app.getContentResolver().query(ProviderContract.SharesUris.uri,
                new String[]{"share_name", "vshare_server_url", "status", "last_applied_journal_tick_local"},
                "share_id=?", new String[]{shareId}, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).startsWith("Team "));
            assertEquals(cloud.domain(), c.getString(1));
            assertEquals(1, c.getInt(2));
            // After syncing this seeded share, status is expected to be 1 and the last applied
            // journal tick 3.
            assertEquals(3, c.getLong(3));
        }
        FileEntry file = FileStore2.instance.findByInternalName(app, report);
        assertEquals("report.txt", file.getPublicName());
        assertEquals(folder, file.getParentId());
        // 5 is the byte length of "first". The folder is the only child of the share root.
        assertEquals(5, file.getFileSize());
        assertEquals(folder, FileStore2.instance.listChildren(app, shareId).get(0).getInternalName());
    }

    @Test
    public void catchUpBringsAChangeMadeElsewhere() throws Exception {
        syncAll();
        // Both changes happen on the server after the first sync, one by another user. A single
        // ShareSyncEvent for this share must bring in both the rename and the new file with its
        // author.
        cloud.rename(shareId, report, "final.txt");
        String added = cloud.add(shareId, shareId, "notes.txt", new byte[3], "bob@example.com");

        syncThrough(new events.ShareSyncEvent(shareId, cloud.domain(), false));

        assertEquals("final.txt", FileStore2.instance.findByInternalName(app, report).getPublicName());
        assertEquals("bob@example.com", FileStore2.instance.findByInternalName(app, added).getUser());
    }

    @Test
    public void savedProfileReachesTheServerAndComesBack() throws Exception {
        syncAll();

        // Saving a profile sends it to the server and writes the reply into user settings, so both
        // sides show the new values.
        ServiceGlobals.mainBus.post(new UserProfile(MAIL, "Anna", "Berg", null, "Lead", "+45 1234"));
        waitFor(() -> main.last(ProfileUpdatedEvent.class) != null);

        assertNull(main.last(ProfileUpdatedEvent.class).error);
        assertEquals("Berg", cloud.user(MAIL).lastName);
        assertEquals("Lead", cloud.user(MAIL).title);
        assertEquals("Anna", AppSettings.instance.getUserSettings().getString("USER_FIRST_NAME", null));
        assertEquals("+45 1234", AppSettings.instance.getUserSettings().getString("USER_TELEPHONE", null));
    }

    @Test
    public void publicLinkServesTheFile() throws Exception {
        syncAll();

        // The returned link must serve the file's bytes when fetched with OkHttp. A second
        // request, for the folder, is waited for as the second LinkResult and comes back without a
        // url.
        ServiceGlobals.mainBus.post(new CreatePublicLinkEvent("token", report, shareId, cloud.domain()));
        waitFor(() -> main.last(LinkResult.class) != null);

        String link = main.last(LinkResult.class).url;
        assertTrue(link, link.startsWith("https://clientgateway." + cloud.domain() + "/link/"));
        com.squareup.okhttp.Response response = new com.squareup.okhttp.OkHttpClient()
                .newCall(new com.squareup.okhttp.Request.Builder().url(link).build()).execute();
        assertEquals("first", response.body().string());

        ServiceGlobals.mainBus.post(new CreatePublicLinkEvent("token", folder, shareId, cloud.domain()));
        waitFor(() -> main.events.stream().filter(e -> e instanceof LinkResult).count() == 2);
        assertNull(main.last(LinkResult.class).url);
    }
}
