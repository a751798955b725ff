/*
 * Drives file operations end to end against the file cache. Each test posts a request on
 * ServiceGlobals.syncBus, waits until a result event of the expected type appears in main.events,
 * then checks both the server node and the local row from FileStore2. setUp creates a fresh share
 * holding report.txt, signs in, starts recording and runs a full sync, so every test starts with
 * that file known locally. The tests show how the SingleRequest kind is read: 0 deletes, 1
 * renames, 2 creates a folder, 3 locks, 4 unlocks and 5 converts to PDF.
 */
package com.fenrilix.clouddrive.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.fenrilix.clouddrive.CloudTestCase;
import com.fenrilix.clouddrive.provider.ProviderContract;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import app.events.model.ByteResult;
import app.events.model.ErrorHolder;
import app.events.model.FailureHolder;
import app.events.model.ResultOrError;
import app.events.model.ResultOutcome;
import app.events.model.UploadFinishedEvent;
import app.events.status.ImportUploadEvent;
import app.events.dispatch.MediaFileManager;
import app.filedb.FileStore2;
import app.files.util.ManagedShareQueries;
import app.fileimport.FileImporter;
import app.model.sync.FileEntry;
import app.settings.AppSettings;
import cloudserver.CloudServer;
import errors.UnknownFailure;
import events.DownloadRequestEvent;
import events.DownloadResultEvent;
import events.SingleRequest;

/** The file cache of the stand-in, reached through the request dispatcher and the upload run. */
public class FileCacheTest extends CloudTestCase {
    private String shareId;
    private String report;

    @Before
    public void setUp() throws Exception {
        startServers();
        // nanoTime gives the share a distinct name on each run.
        shareId = cloud.share(MAIL, "Team " + System.nanoTime());
        report = cloud.add(shareId, shareId, "report.txt", "line one\nline two".getBytes(StandardCharsets.UTF_8), MAIL);
        signIn(MAIL, cloud.domain());
        record();
        syncAll();
    }

    private FileEntry local(String internalName) {
        return FileStore2.instance.findByInternalName(app, internalName);
    }

    /**
     * Counts matching events before posting and waits for the count to grow, so an older event of
     * the same type cannot end the wait. It then returns the newest one.
     */
    private <T> T request(int kind, FileEntry entry, Class<T> result) throws InterruptedException {
        int before = (int) main.events.stream().filter(result::isInstance).count();
        ServiceGlobals.syncBus.post(new SingleRequest(entry, kind));
        waitFor(() -> main.events.stream().filter(result::isInstance).count() > before);
        return main.last(result);
    }

    /**
     * Same counting wait, for the UploadFinishedEvent of the upload run that ImportUploadEvent
     * starts.
     */
    private void upload() throws InterruptedException {
        int before = (int) main.events.stream().filter(e -> e instanceof UploadFinishedEvent).count();
        ServiceGlobals.syncBus.post(new ImportUploadEvent());
        waitFor(() -> main.events.stream().filter(e -> e instanceof UploadFinishedEvent).count() > before);
    }

    @Test
    public void aFolderInAFolderGoneFromTheServerReportsTheFailure() throws Exception {
        // Built like the folder in the next test, but its parent id names no node, so the result
        // carries a throwable.
        FileEntry folder = new FileEntry();
        folder.setShareId(shareId);
        folder.setParentId("gone");
        folder.setPublicName("Plans");
        folder.setAttributes(16);
        assertNotNull(request(2, folder, ResultOrError.class).throwable);
    }

    @Test
    public void createFolderThenUploadIntoIt() throws Exception {
        FileEntry folder = new FileEntry();
        folder.setShareId(shareId);
        folder.setParentId(shareId);
        folder.setPublicName("Plans");
        folder.setAttributes(16);
        ResultOrError created = request(2, folder, ResultOrError.class);
        assertNull(created.throwable);
        // The new folder's internal name comes back in the result's virtual file, and its local
        // row is not a file.
        String folderId = created.result.getVirtualFile().getInternalName();
        assertFalse(local(folderId).isFile());
        assertEquals("Plans", cloud.node(shareId, folderId).publicName);

        // The bytes follow a repeating, non-uniform pattern, so the server copy is compared byte
        // by byte against known content.
        byte[] bytes = new byte[250_000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        FileImporter.importBytes(app, bytes, "photo.jpg", shareId, folderId);
        String uploadDir = MediaFileManager.instance.getUploadDir().getPath();
        // Open descriptors under the upload directory are counted before the run so that they can
        // be compared after it.
        long openBefore = openDescriptors(uploadDir);
        upload();

        UploadFinishedEvent finished = main.last(UploadFinishedEvent.class);
        // The finished event names the folder as parent. Exactly one child exists there locally,
        // with the server holding the same bytes, and it is already marked downloaded.
        assertEquals(folderId, finished.parentId);
        assertEquals(1, FileStore2.instance.listChildren(app, folderId).size());
        FileEntry uploaded = FileStore2.instance.listChildren(app, folderId).get(0);
        assertEquals("photo.jpg", uploaded.getPublicName());
        assertArrayEquals(bytes, cloud.content(shareId, uploaded.getInternalName()));
        assertTrue(uploaded.getDownloaded());
        // The file that was sent is closed again.
        waitFor(() -> openDescriptors(uploadDir) <= openBefore);
    }

    @Test
    public void lockRenameAndNewVersion() throws Exception {
        ResultOutcome locked = request(3, local(report), ResultOutcome.class);
        assertNull(locked.throwable);
        assertTrue(cloud.node(shareId, report).locked);
        assertTrue(local(report).isLocked());

        FileEntry renamed = local(report);
        renamed.setPublicName("minutes.txt");
        // The rename is sent while the same user still holds the lock, and it succeeds.
        FailureHolder rename = request(1, renamed, FailureHolder.class);
        assertNull(rename.throwable);
        assertEquals("minutes.txt", cloud.node(shareId, report).publicName);
        assertEquals("minutes.txt", local(report).getPublicName());

        assertNull(request(4, local(report), ResultOutcome.class).throwable);
        assertFalse(cloud.node(shareId, report).locked);

        File source = new File(app.getCacheDir(), "new.txt");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write("version two".getBytes(StandardCharsets.UTF_8));
        }
        // The base URI names the existing file: the share as parent, report's internal name and
        // its new public name. importSharedFile therefore queues the content as a new version of
        // report, which the upload then replaces on the server.
        Uri base = Uri.parse(ProviderContract.FilesUris.filesUri + "/" + shareId + "/" + shareId + "/" + report + "/minutes.txt");
        FileImporter.importSharedFile(app, base, Uri.fromFile(source));
        upload();

        assertEquals("version two", new String(cloud.content(shareId, report), StandardCharsets.UTF_8));
        assertEquals(0, local(report).getState());
        // 11 is the byte length of "version two", and state 0 shows the row has settled after the
        // upload.
        assertEquals(11, local(report).getFileSize());
    }

    @Test
    public void deleteRemovesTheFileHereAndThere() throws Exception {
        ErrorHolder deleted = request(0, local(report), ErrorHolder.class);

        assertNull(deleted.throwable);
        assertTrue(cloud.node(shareId, report).deleted);
        // The local row is removed asynchronously after the result event, so the test waits for
        // it.
        waitFor(() -> local(report) == null);
    }

    @Test
    public void downloadKeepsAnEncryptedCopyAndConvertGivesAPdf() throws Exception {
        FileEntry entry = local(report);
        // The request carries the upload name, the internal name, the share as both share and
        // parent, and the size.
        ServiceGlobals.syncBus.post(new DownloadRequestEvent(entry.getUploadName(), report, shareId, shareId, entry.getFileSize()));
        waitFor(() -> main.last(DownloadResultEvent.class) != null);

        DownloadResultEvent result = main.last(DownloadResultEvent.class);
        assertNull(result.error);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The stored file must decrypt with the app's own key and IV to the server content, which
        // shows that only an encrypted copy is kept.
        cipher.init(Cipher.DECRYPT_MODE, AppSettings.instance.getSecretKey(), AppSettings.instance.getIvSpec());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (CipherInputStream in = new CipherInputStream(new FileInputStream(result.file), cipher)) {
            in.transferTo(plain);
        }
        assertEquals("line one\nline two", plain.toString("UTF-8"));
        assertTrue(local(report).getDownloaded());

        // ISO-8859-1 maps each byte to one char, so the PDF header and the text operator for the
        // second line can be searched as strings.
        ByteResult pdf = request(5, local(report), ByteResult.class);
        assertNull(pdf.exception);
        assertTrue(new String(pdf.data, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        assertTrue(new String(pdf.data, StandardCharsets.ISO_8859_1).contains("(line two) Tj"));
    }

    @Test
    public void refusalsOfTheServerBecomeFailureEvents() throws Exception {
        CloudServer.Node node = cloud.node(shareId, report);
        assertNotNull(node);
        // A second user signs in, is invited to the share and locks the report. Back as the first
        // user, delete and rename arrive as UnknownFailure, and the node is not deleted.
        signIn("bob@example.com", cloud.domain());
        cloud.invite(shareId, "bob@example.com", "c1", "Acme");
        assertNull(request(3, local(report), ResultOutcome.class).throwable);
        signIn(MAIL, cloud.domain());

        ErrorHolder delete = request(0, local(report), ErrorHolder.class);
        assertTrue(delete.throwable instanceof UnknownFailure);
        assertFalse(cloud.node(shareId, report).deleted);
        FileEntry renamed = local(report);
        renamed.setPublicName("taken.txt");
        assertTrue(request(1, renamed, FailureHolder.class).throwable instanceof UnknownFailure);

        // A domain whose file cache does not answer: the call itself fails.
        android.content.ContentValues unreachable = new android.content.ContentValues();
        // Rewriting this share's vshare_server_url makes the next delete fail in the call itself,
        // as a RetrofitError rather than a server refusal.
        unreachable.put("vshare_server_url", "cloud.test:1");
        app.getContentResolver().update(ProviderContract.SharesUris.uri, unreachable, "share_id=?", new String[]{shareId});
        assertTrue(request(0, local(report), ErrorHolder.class).throwable instanceof retrofit.RetrofitError);
    }

    @Test
    public void alwaysAvailableFilesAreDownloadedAfterASync() throws Exception {
        String folder = cloud.add(shareId, shareId, "Offline", null, MAIL);
        String inside = cloud.add(shareId, folder, "deep.txt", new byte[]{7, 7}, MAIL);
        syncAll();
        // Marked only after a sync has stored the folder row. The next sync then downloads
        // deep.txt inside it but not report.txt at the root, and the download run signals when it
        // is finished.
        ManagedShareQueries.setSyncRecursive(app, folder, true);

        syncAll();
        waitFor(() -> local(inside).getDownloaded());

        assertFalse(local(report).getDownloaded());
        assertTrue(MediaFileManager.instance.buildFile(shareId, folder, inside).exists());
        waitFor(() -> main.last(app.events.DownloadProcessorServiceFinishedEvent.class) != null);
    }
}
