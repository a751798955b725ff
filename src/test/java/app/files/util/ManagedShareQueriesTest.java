/*
 * Tests the share and file queries on rows inserted through the content resolver. Two helpers
 * write share and file rows, and each test builds a small tree and checks sizes, names, server
 * details, the share that owns a file and a recursive sync flag. Every file row goes into share
 * s1, so lookups under another share id find none of them.
 */
package app.files.util;

import com.fenrilix.clouddrive.AppTestCase;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fenrilix.clouddrive.provider.CloudDriveDbHelper;
import com.fenrilix.clouddrive.provider.ProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import androidx.core.util.Pair;

import app.settings.AppSettings;

public class ManagedShareQueriesTest extends AppTestCase {
    /**
     * The application of the current test, taken afresh in setUp because Robolectric makes a new
     * one for each test.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }


    /**
     * Inserts one file row in share s1, with attributes 16 for a folder and 32 for a file and
     * downloaded stored as 1 or 0.
     */
    private void file(String name, String parent, boolean folder, long size, boolean downloaded) {
        ContentValues v = new ContentValues();
        v.put("share_id", "s1");
        v.put("internal_name", name);
        v.put("parent_id", parent);
        v.put("attributes", folder ? 16 : 32);
        v.put("file_size", size);
        v.put("downloaded", downloaded ? 1 : 0);
        context.getContentResolver().insert(ProviderContract.FilesUris.filesUri, v);
    }

    /**
     * Inserts a share row whose name and token are derived from its id, so the tests can expect
     * name-s1 and token-s1; a top share passes null for parentShareId and subShareName.
     */
    private void share(String shareId, int type, String parentShareId, String subShareName) {
        ContentValues v = new ContentValues();
        v.put("share_id", shareId);
        v.put("share_name", "name-" + shareId);
        v.put("share_type", type);
        v.put("parent_share_id", parentShareId);
        v.put("subshare_internal_name", subShareName);
        v.put("domain_token", "token-" + shareId);
        v.put("vshare_server_url", "https://fc.example");
        context.getContentResolver().insert(ProviderContract.SharesUris.uri, v);
    }

    @Test
    public void sizesCountDownloadedFilesInEveryFolder() {
        share("s1", 0, null, null);
        file("a", "s1", false, 100, true);
        file("b", "s1", false, 7, false);
        file("f", "s1", true, 0, false);
        file("c", "f", false, 50, true);

        // The tree holds a (100, downloaded), b (7, not downloaded) and c (50, downloaded, inside
        // folder f). Both downloaded sizes add 100 and 50 to 150 across folders, while
        // getShareDownloadedSize is expected to add every file: 100 + 7 + 50 = 157.
        assertEquals(150, ManagedShareQueries.computeShareSize(context, "s1", "s1"));
        assertEquals(150, ManagedShareQueries.computeDownloadedSize(context, "s1"));
        assertEquals(157, ManagedShareQueries.getShareDownloadedSize(context, "s1"));
        assertEquals("name-s1", ManagedShareQueries.getShareName(context, "s1"));
        Pair<String, String> server = ManagedShareQueries.getDomainAndToken(context, "s1");
        assertEquals("https://fc.example", server.first);
        assertEquals("token-s1", server.second);
    }

    @Test
    public void subSharesResolveToTheShareThatOwnsThem() {
        share("s1", 0, null, null);
        share("sub", 1, "s1", "f");
        file("f", "s1", true, 0, false);
        file("g", "f", true, 0, false);
        file("c", "g", false, 5, false);

        // c lies under g, which lies under f, and f is the internal name that sub was registered
        // with, so the walk up from c ends at sub. Under share other no row matches, and the given
        // id comes back unchanged.
        assertEquals("sub", ManagedShareQueries.resolveRootShareId(context, "s1", "c"));
        assertEquals("other", ManagedShareQueries.resolveRootShareId(context, "other", "c"));
        assertEquals("s1", ManagedShareQueries.resolveShareId(context, "g"));
        assertEquals("sub", ManagedShareQueries.findShareBySubShareName(context, "f").getShareId());

        // Marking f recursively is expected to set sync on f itself and on its descendants g and
        // c, which makes three rows.
        ManagedShareQueries.setSyncRecursive(context, "f", true);
        try (Cursor cursor = context.getContentResolver().query(ProviderContract.FilesUris.filesUri,
                new String[]{"internal_name"}, "sync!=0", null, "internal_name")) {
            assertEquals(3, cursor.getCount());
        }
    }
}
