/*
 * Checks that file requests on the sync bus reach the file cache of the share's own domain. Two
 * servers, cloud and other, each hold one share with one file. The client signs in to both, starts
 * recording events and syncs. Each request is a SingleRequest with code 0, and the tests check
 * which server marked its node deleted and what ErrorHolder or FailureHolder reached the main bus.
 * The last test covers registering file cache URLs on the app object.
 */
package com.fenrilix.clouddrive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

import app.events.model.ErrorHolder;
import app.events.model.FailureHolder;
import app.filedb.FileStore2;
import events.SingleRequest;
import events.MetadataSyncFinishedEvent;

/** The request dispatcher sends each file action to the file cache of the share's domain. */
public class RoutingTest extends CloudTestCase {
    private String ours;
    private String theirs;
    private String ourFile;
    private String theirFile;

    @Before
    public void setUp() throws Exception {
        startServers();
        ours = cloud.share(MAIL, "Ours " + System.nanoTime());
        ourFile = cloud.add(ours, ours, "a.txt", new byte[]{1}, MAIL);
        theirs = other.share(MAIL, "Theirs " + System.nanoTime());
        theirFile = other.add(theirs, theirs, "b.txt", new byte[]{2}, MAIL);
        signIn(MAIL, cloud.domain(), other.domain());
        record();
        syncAll();
    }

    private void delete(String internalName) {
        // Looks the entry up in FileStore2, so the file must already have been synced. Code 0 is
        // the action that the node checks below show as a delete.
        ServiceGlobals.syncBus.post(new SingleRequest(FileStore2.instance.findByInternalName(app, internalName), 0));
    }

    @Test
    public void eachRequestGoesToItsDomainsFileCache() throws Exception {
        delete(theirFile);
        waitFor(() -> main.last(ErrorHolder.class) != null);
        delete(ourFile);
        // An ErrorHolder is posted even when the request succeeds, with a null throwable. The test
        // therefore waits for a second ErrorHolder before checking both servers.
        waitFor(() -> main.events.stream().filter(e -> e instanceof ErrorHolder).count() == 2);

        assertTrue(other.node(theirs, theirFile).deleted);
        assertTrue(cloud.node(ours, ourFile).deleted);
        assertNull(main.last(ErrorHolder.class).throwable);
        // One file cache service per signed-in domain gives a count of 2.
        assertEquals(2, app.getFileCacheServices().size());
    }

    @Test
    public void aMissingFileCacheIsLookedUpAgainOnce() throws Exception {
        // The stored cache list of the domain is empty: the request waits for a new sync, which
        // brings the list, and is then sent.
        app.domainCacheUrls.put(other.domain(), Collections.singletonList(""));
        int syncs = (int) sync.events.stream().filter(e -> e instanceof MetadataSyncFinishedEvent).count();
        delete(theirFile);
        waitFor(() -> main.last(ErrorHolder.class) != null);
        assertTrue(sync.events.stream().filter(e -> e instanceof MetadataSyncFinishedEvent).count() > syncs);
        assertTrue(other.node(theirs, theirFile).deleted);

        // A share whose domain does not answer the new sync either: the request fails.
        String dead = "other.test:1";
        // The extra domain in the sign-in never answers. The share and file rows that point at it
        // are inserted by hand, and its cache list is blanked, so the lookup after the new sync
        // also finds nothing.
        signIn(MAIL, cloud.domain(), other.domain(), dead);
        ContentValues share = new ContentValues();
        share.put("share_id", "lost");
        share.put("vshare_server_url", dead);
        app.getContentResolver().insert(ProviderContract.SharesUris.uri, share);
        ContentValues file = new ContentValues();
        file.put("share_id", "lost");
        file.put("parent_id", "lost");
        file.put("internal_name", "lost-file");
        app.getContentResolver().insert(ProviderContract.FilesUris.filesUri, file);
        app.domainCacheUrls.put(dead, Collections.singletonList(""));
        delete("lost-file");
        waitFor(() -> main.last(FailureHolder.class) != null);
        // When the second lookup fails, the request fails with an IllegalStateException instead of
        // waiting for another sync.
        assertTrue(main.last(FailureHolder.class).throwable instanceof IllegalStateException);
    }

    @Test
    public void fileCacheServicesAreHttpsAndOnePerUrl() {
        String url = "https://filecache01." + cloud.domain();
        app.registerFileCacheUrl(url);
        VirtualFileSync service = app.getFileCacheServices().get(url);
        // Registering the same URL twice keeps the first service instance.
        app.registerFileCacheUrl(url);
        assertSame(service, app.getFileCacheServices().get(url));
        try {
            app.registerFileCacheUrl("http://filecache02." + cloud.domain());
            fail("plain http");
        } catch (IllegalArgumentException expected) {
            // A rejected plain-http URL leaves no service registered under that URL.
            assertNull(app.getFileCacheServices().get("http://filecache02." + cloud.domain()));
        }
        // For a domain with no registered cache, the URL is built as filecache01 plus the domain,
        // with no scheme.
        assertEquals("filecache01.unknown.test", app.getFileCacheUrl("unknown.test"));
    }
}
