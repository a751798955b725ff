/*
 * Checks FileImporter's two ways of queuing an upload. importSharedFile turns shared content into
 * a new version of an existing file found from a provider URI, and importBytes queues raw bytes as
 * a new file. Each ends with a record in the upload queue and a file row, read back through
 * FileStore, FileStore2 and the provider.
 */
package app.fileimport;

import com.fenrilix.clouddrive.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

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

import java.io.File;
import java.io.FileOutputStream;

import app.events.dispatch.MediaFileManager;
import app.filedb.FileRecord;
import app.filedb.FileStore;
import app.filedb.FileStore2;
import app.settings.AppSettings;
import app.upload.UploadException;

public class FileImporterTest extends AppTestCase {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }


    @Test
    public void sharedContentBecomesANewVersionOnceOnly() throws Exception {
        ContentValues existing = new ContentValues();
        existing.put("share_id", "s1");
        existing.put("internal_name", "n1");
        existing.put("parent_id", "o1");
        // Inserts the existing file n1 in share s1 under parent o1, which the base URI below
        // points at.
        context.getContentResolver().insert(ProviderContract.FilesUris.filesUri, existing);
        File source = new File(context.getCacheDir(), "source.txt");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("abc".getBytes("UTF-8"));
        }
        // The path gives share s1, parent o1, internal name n1 and public name notes.txt, which
        // the queued record is expected to carry.
        Uri base = Uri.parse(ProviderContract.FilesUris.filesUri + "/s1/o1/n1/notes.txt");

        FileImporter.importSharedFile(context, base, Uri.fromFile(source));

        FileRecord queued = FileStore.getFirstFile(context);
        assertEquals("n1", queued.internalName);
        assertEquals("notes.txt", queued.publicName);
        // The size is the three bytes of "abc", and the hash is in the same dashed upper-case MD5
        // form as MediaFileManager.copyAndHash.
        assertEquals(3, queued.fileSize);
        assertEquals("90-01-50-98-3C-D2-4F-B0-D6-96-3F-7D-28-E1-7F-72", queued.fileHash);
        // State 1 marks an existing file with a new version queued, unlike state 2 for the new
        // upload in the next test.
        assertEquals(1, FileStore2.instance.findByInternalName(context, "n1").getState());
        // The content is copied into the upload directory under the internal name.
        assertEquals(3, new File(MediaFileManager.instance.getUploadDir(), "n1").length());
        try {
            // Importing again while the first version is still queued must fail with
            // ALREADY_QUEUED and name the public name.
            FileImporter.importSharedFile(context, base, Uri.fromFile(source));
            fail("queued twice");
        } catch (UploadException e) {
            assertEquals(UploadException.ALREADY_QUEUED, e.code);
            assertEquals("notes.txt", e.fileName);
        }
    }

    @Test
    public void bytesAreQueuedUnderANewName() throws Exception {
        // Takes the content, public name, share and parent. The row gets an internal name the test
        // does not know, so it is read back by its other columns.
        FileImporter.importBytes(context, new byte[]{1, 2}, "photo.jpg", "s1", "folder");

        try (Cursor c = context.getContentResolver().query(ProviderContract.FilesUris.filesUri,
                new String[]{"public_name", "state", "parent_id"}, null, null, null)) {
            c.moveToFirst();
            assertEquals("photo.jpg", c.getString(0));
            // State 2 is the state of a new upload, the same state FileStore.insertFile gives in
            // FileStoresTest.
            assertEquals(2, c.getInt(1));
            assertEquals("folder", c.getString(2));
        }
        assertEquals(2, FileStore.getFirstFile(context).fileSize);
    }
}
