/*
 * Exercises the app's content provider through a ContentResolver. It covers insert, query, update
 * and delete on share and file URIs, the merge done by bulk insert, MIME types, and batch
 * atomicity. It also covers openFile, which serves a decrypted copy of an encrypted downloaded
 * file. Rows are addressed either by collection URIs or by item URIs built with
 * UriUtils.appendPath. The openFile tests write the encrypted copy themselves, with the app's key
 * and IV, at the path MediaFileManager.buildFile gives, so the read path is tested without any
 * download.
 */
package com.fenrilix.clouddrive.provider;

import com.fenrilix.clouddrive.AppTestCase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import app.events.dispatch.MediaFileManager;
import app.filedb.UriUtils;
import app.settings.AppSettings;

public class CloudDriveProviderTest extends AppTestCase {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }


    /**
     * Builds a minimal file row in share1 whose public name is the internal name plus .txt. For
     * example, f1 gives f1.txt, which matches the last segment of the open-file URIs used below.
     */
    private static ContentValues file(String internalName, String parentId) {
        ContentValues values = new ContentValues();
        values.put("share_id", "share1");
        values.put("internal_name", internalName);
        values.put("parent_id", parentId);
        values.put("public_name", internalName + ".txt");
        return values;
    }

    @Test
    public void insertQueryUpdateDeleteThroughTheUris() {
        ContentValues share = new ContentValues();
        share.put("share_id", "share1");
        share.put("share_name", "Team");
        // Inserting a share returns an item URI that ends in its share_id, not in a numeric row
        // id.
        Uri shareUri = resolver.insert(ProviderContract.SharesUris.uri, share);
        assertEquals("content://com.fenrilix.procloud.provider/shares/share1", shareUri.toString());

        Uri fileUri = resolver.insert(ProviderContract.FilesUris.filesUri, file("f1", "share1"));
        // File item URIs are keyed the same way, by internal_name.
        assertEquals(UriUtils.appendPath(ProviderContract.FilesUris.filesUri, "f1"), fileUri);
        resolver.insert(ProviderContract.FilesUris.filesUri, file("f2", "share1"));

        ContentValues rename = new ContentValues();
        rename.put("share_name", "Renamed");
        // An update through an item URI touches exactly that one row.
        assertEquals(1, resolver.update(shareUri, rename, null, null));
        try (Cursor c = resolver.query(shareUri, new String[]{"share_name"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Renamed", c.getString(0));
        }
        // The item URI and the selection are joined with AND.
        try (Cursor c = resolver.query(fileUri, new String[]{"internal_name"}, "parent_id=?", new String[]{"other"}, null)) {
            assertEquals(0, c.getCount());
        }
        // Both rows have parent share1, so the descending sort puts f2 before f1.
        try (Cursor c = resolver.query(ProviderContract.FilesUris.filesUri, new String[]{"internal_name"}, "parent_id=?",
                new String[]{"share1"}, "internal_name DESC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("f2", c.getString(0));
        }

        assertEquals(1, resolver.delete(fileUri, null, null));
        // f1 is already gone, so deleting the whole collection removes only f2 and returns 1.
        assertEquals(1, resolver.delete(ProviderContract.FilesUris.filesUri, null, null));
        // A download item URI reports the upload item type. A file path URI ending in a file name
        // reports its extension's type, so .jpg gives image/jpeg.
        assertEquals("vnd.android.cursor.item/vnd.com.fenrilix.procloud.upload",
                resolver.getType(UriUtils.appendPath(ProviderContract.DownloadsUris.uri, "x")));
        assertEquals("image/jpeg", resolver.getType(Uri.parse(ProviderContract.FilesUris.filesUri + "/s/p/i/photo.jpg")));
        try {
            // Inserts are accepted only on collection URIs.
            resolver.insert(shareUri, share);
            fail("insert on an item uri");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void bulkInsertUpdatesServerFieldsAndKeepsLocalFlags() {
        // Creates f1, then sets local-only fields on it through an update, as happens after a
        // download.
        resolver.bulkInsert(ProviderContract.FilesUris.filesUri, new ContentValues[]{file("f1", "share1")});
        ContentValues local = new ContentValues();
        local.put("downloaded", 1);
        local.put("sync", 1);
        local.put("file_type", "txt");
        resolver.update(UriUtils.appendPath(ProviderContract.FilesUris.filesUri, "f1"), local, null, null);

        ContentValues changed = file("f1", "folder9");
        changed.put("public_name", "new.txt");
        // bulkInsert merges on internal_name. It returns 1 and still leaves a single row, in which
        // the server fields (parent_id, public_name) take the new values and downloaded, sync and
        // file_type keep the local ones.
        assertEquals(1, resolver.bulkInsert(ProviderContract.FilesUris.filesUri, new ContentValues[]{changed}));

        try (Cursor c = resolver.query(ProviderContract.FilesUris.filesUri,
                new String[]{"parent_id", "public_name", "downloaded", "sync", "file_type"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("folder9", c.getString(0));
            assertEquals("new.txt", c.getString(1));
            assertEquals(1, c.getInt(2));
            assertEquals(1, c.getInt(3));
            assertEquals("txt", c.getString(4));
        }
    }

    @Test
    public void openFileDecryptsADownloadedCopy() throws Exception {
        resolver.insert(ProviderContract.FilesUris.filesUri, file("f1", "folder1"));
        ContentValues downloaded = new ContentValues();
        downloaded.put("downloaded", 1);
        resolver.update(UriUtils.appendPath(ProviderContract.FilesUris.filesUri, "f1"), downloaded, null, null);
        // Open-file URIs carry the share id, parent id, internal name and public name as path
        // segments after filesUri.
        Uri uri = Uri.parse(ProviderContract.FilesUris.filesUri + "/share1/folder1/f1/f1.txt");

        // Marked as downloaded but missing on disk: the flag is cleared.
        try {
            resolver.openFileDescriptor(uri, "r");
            fail("no local copy");
        } catch (FileNotFoundException expected) {
        }
        try (Cursor c = resolver.query(UriUtils.appendPath(ProviderContract.FilesUris.filesUri, "f1"),
                new String[]{"downloaded"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }

        // Sets the flag again, then writes the copy with the same AES/CBC key and IV the app uses,
        // so openFile has to decrypt it to return "hello".
        resolver.update(UriUtils.appendPath(ProviderContract.FilesUris.filesUri, "f1"), downloaded, null, null);
        File stored = MediaFileManager.instance.buildFile("share1", "folder1", "f1");
        stored.getParentFile().mkdirs();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, AppSettings.instance.getSecretKey(), AppSettings.instance.getIvSpec());
        try (CipherOutputStream out = new CipherOutputStream(new FileOutputStream(stored), cipher)) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }

        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            // A 16-byte buffer is enough for the five plain bytes, and the read count trims it.
            byte[] plain = new byte[16];
            int n = in.read(plain);
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), java.util.Arrays.copyOf(plain, n));
        }
        // Serving leaves a plain copy, named by the internal name, in the public directory. A
        // query on an open-file URI gives null, not a cursor.
        assertTrue(new File(MediaFileManager.instance.getPublicDir(), "f1").exists());
        assertNull(resolver.query(uri, null, null, null, null));
    }

    @Test
    public void openFileRejectsARowThatIsNotDownloaded() throws Exception {
        resolver.insert(ProviderContract.FilesUris.filesUri, file("f1", "folder1"));
        // The stable files URI is accepted for open-file paths too. A row whose downloaded flag
        // was never set fails with a message, and no gallery copy is made.
        Uri uri = Uri.parse(ProviderContract.FilesUris.stableFilesUri + "/share1/folder1/f1/f1.txt");
        try {
            resolver.openFileDescriptor(uri, "r");
            fail("not downloaded");
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage().contains("not yet downloaded"));
        }
        assertFalse(new File(MediaFileManager.baseDir, "gallery/f1").exists());

        // A local copy that does not decrypt leaves no partial plain copy behind to be served.
        ContentValues downloaded = new ContentValues();
        downloaded.put("downloaded", 1);
        resolver.update(UriUtils.appendPath(ProviderContract.FilesUris.filesUri, "f1"), downloaded, null, null);
        File stored = MediaFileManager.instance.buildFile("share1", "folder1", "f1");
        stored.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stored)) {
            // Twenty bytes is not a whole number of 16-byte AES blocks, so decryption of this copy
            // cannot succeed.
            out.write(new byte[20]);
        }
        try {
            resolver.openFileDescriptor(uri, "r");
            fail("not decrypted");
        } catch (FileNotFoundException expected) {
        }
        // After the failed decryption, no file for f1 may remain in the gallery directory.
        assertFalse(new File(MediaFileManager.instance.getGalleryDir(), "f1").exists());
    }

    @Test
    public void aBatchWithAFailingStepFailsWhole() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The second step expects two rows but only one exists. The test expects the resulting
        // failure to roll back the first insert too, leaving the table empty.
        operations.add(ContentProviderOperation.newInsert(ProviderContract.FilesUris.filesUri).withValues(file("f1", "share1")).build());
        operations.add(ContentProviderOperation.newAssertQuery(ProviderContract.FilesUris.filesUri).withExpectedCount(2).build());
        try {
            resolver.applyBatch(ProviderContract.FilesUris.filesUri.getAuthority(), operations);
            fail("the count was 1");
        } catch (OperationApplicationException expected) {
        }
        try (Cursor c = resolver.query(ProviderContract.FilesUris.filesUri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
