/*
 * Runs the two file stores against the app's content provider under Robolectric: FileStore2 over
 * the file table and FileStore over the upload queue. Each test writes through a store or straight
 * through the content resolver, then reads back through a store. So each test checks both the
 * stored rows and how they map to FileEntry and FileRecord objects.
 */
package app.filedb;

import com.fenrilix.clouddrive.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenrilix.clouddrive.provider.CloudDriveDbHelper;
import com.fenrilix.clouddrive.provider.ProviderContract;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.events.dispatch.MediaFileManager;
import app.model.sync.FileEntry;
import app.settings.AppSettings;

/** FileStore2 (virtual_files, J88) and FileStore (the upload queue, J89). */
public class FileStoresTest extends AppTestCase {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }


    /**
     * Builds an entry in share1 whose file flag follows attribute bit 0x10: with the bit set the
     * entry is a folder, without it a file.
     */
    private static FileEntry entry(String internalName, String parentId, int attributes, long shareTick) {
        FileEntry entry = new FileEntry();
        entry.setShareId("share1");
        entry.setInternalName(internalName);
        entry.setParentId(parentId);
        entry.setPublicName(internalName + ".txt");
        entry.setAttributes(attributes);
        entry.setShareTick(shareTick);
        entry.setFile((attributes & 0x10) == 0);
        return entry;
    }

    @Test
    public void insertedEntriesAreFoundAndDeletedOnesRemoved() {
        FileStore2 store = FileStore2.instance;
        List<FileEntry> files = new ArrayList<>(Arrays.asList(
                entry("share1", "share1", 0x10, 1), entry("folder", "share1", 0x10, 2), entry("doc", "folder", 0x20, 4)));
        // The three entries carry share ticks 1, 2 and 4. In both inserts of this test the result
        // is one above the highest tick: 4 gives 5 here, and 9 gives 10 below.
        assertEquals(5, store.insertFiles(context, files, null, null));

        // share1 is its own parent and shares its name with the share id; folder has neither, so
        // it is not a root.
        assertTrue(store.isShareRoot(context, "share1"));
        assertFalse(store.isShareRoot(context, "folder"));
        assertEquals(1, store.listChildren(context, "folder").size());
        FileEntry doc = store.findByInternalName(context, "doc");
        assertEquals("folder", doc.getParentId());
        assertTrue(doc.isFile());
        assertFalse(store.findByInternalName(context, "folder").isFile());
        assertNull(store.findByInternalName(context, "missing"));

        // Creates doc's local path as a directory, so the test can see the deletion below remove
        // local content too.
        File local = MediaFileManager.instance.buildFile("share1", "folder", "doc");
        local.getParentFile().mkdirs();
        assertTrue(local.mkdir());
        FileEntry gone = entry("doc", "folder", 0x20, 9);
        // A deleted entry with a newer tick removes the row and, as asserted next, the local copy
        // as well.
        gone.setDeleted(true);
        assertEquals(10, store.insertFiles(context, new ArrayList<>(Arrays.asList(gone)), null, null));
        assertNull(store.findByInternalName(context, "doc"));
        assertFalse(local.exists());
    }

    @Test
    public void aFolderThatIsASubShareHasALocalCopy() {
        // A folder has no local copy until a share row names it as a sub-share through
        // subshare_internal_name.
        FileEntry folder = entry("sub", "share1", 0x10, 1);
        assertFalse(FileStore2.instance.hasLocalCopy(context, folder));
        ContentValues share = new ContentValues();
        share.put("share_id", "share2");
        share.put("subshare_internal_name", "sub");
        context.getContentResolver().insert(ProviderContract.SharesUris.uri, share);

        assertTrue(FileStore2.instance.hasLocalCopy(context, folder));
        // The same name with attribute 0x20 is a file, and the sub-share row does not give a file
        // a local copy.
        assertFalse(FileStore2.instance.hasLocalCopy(context, entry("sub", "share1", 0x20, 1)));
    }

    @Test
    public void uploadQueueRecordsComeBackInOrderAndLeaveCleanly() {
        // Two upload records: up1 with creation time 5 and up2 with none.
        FileStore.insertFile(context, new FileRecord("share1", "folder", "up1", "a.jpg", 10, "h1", null, 5L));
        FileStore.insertFile(context, new FileRecord("share1", "folder", "up2", "b.jpg", 20, "h2", null, null));
        ContentValues urgent = new ContentValues();
        urgent.put("priority", -1);
        // Giving up2's queue row priority -1 moves it ahead of up1, so getFirstFile returns up2.
        context.getContentResolver().update(UriUtils.appendPath(ProviderContract.DownloadsUris.uri, "up2"), urgent, null, null);

        assertEquals(2, FileStore.getAllFiles(context).size());
        assertEquals("up2", FileStore.getFirstFile(context).internalName);
        FileEntry queued = FileStore2.instance.findByInternalName(context, "up1");
        // Queuing an upload also creates a file row with state 2 that holds the record's creation
        // time.
        assertEquals(2, queued.getState());
        assertEquals(5L, queued.getCreationTime());

        // A queued new version (state 1) of an existing file only gets its state reset.
        ContentValues updating = new ContentValues();
        updating.put("state", 1);
        context.getContentResolver().update(UriUtils.appendPath(ProviderContract.FilesUris.filesUri, "up2"), updating, null, null);
        FileStore.deleteFile(context, "up1");
        FileStore.deleteFile(context, "up2");

        // After both deletes the queue is empty. up1, a plain new upload, loses its file row,
        // while up2 keeps its row with the state set back to 0.
        assertNull(FileStore.getFirstFile(context));
        assertNull(FileStore2.instance.findByInternalName(context, "up1"));
        assertEquals(0, FileStore2.instance.findByInternalName(context, "up2").getState());
        // Queries the queue table directly to confirm that no rows are left behind.
        try (Cursor c = context.getContentResolver().query(ProviderContract.DownloadsUris.uri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
