/*
 * Copies file content into the upload directory of the shared MediaFileManager instance, hashing
 * it during the copy, and then records it through the content provider. The three entry points
 * differ in source and metadata: a shared-file URI whose path segments carry the share metadata,
 * any content URI given a random internal name, and a raw byte array. Each writes the file first,
 * reads its length from disk and only then records it, so a failed copy leaves no database row.
 * Every checked failure caught is wrapped in an UploadException carrying the public name.
 */
package app.fileimport;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.fenrilix.clouddrive.provider.ProviderContract;

import app.filedb.FileRecord;
import app.filedb.FileStore;
import app.filedb.UriUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.events.dispatch.MediaFileManager;

import app.upload.UploadException;

public final class FileImporter {

    /**
     * The share metadata comes from baseFileUri and the bytes from fileUri. The path must have at
     * least five segments, since indices one to four are read; a shorter path makes get throw
     * before anything is written.
     */
    public static final void importSharedFile(Context ctx, Uri baseFileUri, Uri fileUri) throws UploadException {
        // Get metadata from share URL
        List<String> segments = baseFileUri.getPathSegments();
        // Segment zero is skipped, so a path /x/s1/o1/n1/p1 yields shareId s1, originId o1,
        // internalName n1 and publicName p1.
        String shareId = segments.get(1);
        String originId = segments.get(2);
        String internalName = segments.get(3);
        String publicName = segments.get(4);

        // Throw exception if the file is already in the uploads table
        ContentResolver resolver = ctx.getContentResolver();
        // Appending the internal name to the downloads URI looks up an existing row. Only the row
        // count matters, so the projection is a constant column.
        Cursor cursor = resolver.query(
                UriUtils.appendPath(ProviderContract.DownloadsUris.uri, internalName),
                new String[]{"1"}, null, null, null);
        // A null cursor counts as not imported, so the import goes ahead.
        boolean alreadyImported = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        // This throws before any file is written, so a duplicate share leaves the upload directory
        // untouched.
        if (alreadyImported) {
            throw new UploadException(UploadException.ALREADY_QUEUED, publicName);
        }

        // Save file from input stream to file store and get path and hash
        try {
            MediaFileManager mediaFileManager = MediaFileManager.instance;
            File newFile = new File(mediaFileManager.getUploadDir(), internalName);
            // The internal name comes from the URI, so the target's canonical path is checked
            // against the upload directory. A name such as ../x resolves outside it and is
            // rejected with an IOException, which the outer catch turns into an UploadException.
            if (!isInside(new File(mediaFileManager.getUploadDir(), "."), newFile)) {
                throw new IOException("Invalid file name: " + internalName);
            }
            ContentResolver inputResolver = ctx.getContentResolver();
            InputStream stream = inputResolver.openInputStream(Objects.requireNonNull(fileUri));
            // copyAndHash writes the stream into the new file, and its result is stored as the
            // file hash. The size is read from disk afterwards rather than counted during the
            // copy.
            String hash = mediaFileManager.copyAndHash(
                    Objects.requireNonNull(stream),
                    new FileOutputStream(newFile)
            );
            long size = newFile.length();

            // Add the upload and update the state of the shared file
            ContentResolver batchResolver = ctx.getContentResolver();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Seven is only a sizing hint, since eight keys are put; file path and creation time
            // are stored explicitly as null.
            ContentValues values = new ContentValues(7);
            values.put("share_id", shareId);
            values.put("parent_id", originId);
            values.put("internal_name", internalName);
            values.put("public_name", publicName);
            values.put("file_size", Long.valueOf(size));
            values.put("file_hash", hash);
            values.put("file_path", (String) null);
            values.put("creation_time", (Long) null);
            // The insert and the state update are submitted in one batch to the authority named in
            // applyBatch. The update sets state 1 on every files row with this internal name.
            operations.add(ContentProviderOperation.newInsert(ProviderContract.DownloadsUris.uri)
                    .withValues(values)
                    .build());
            operations.add(ContentProviderOperation.newUpdate(ProviderContract.FilesUris.filesUri)
                    .withValue("state", Integer.valueOf(1))
                    .withSelection("internal_name=?", new String[]{internalName})
                    .build());
            // Batch failures are printed and rethrown, so the caller gets an UploadException.
            try {
                batchResolver.applyBatch("com.fenrilix.procloud.provider", operations);
            } catch (RemoteException e) {
                e.printStackTrace();
                throw e;
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                throw e;
            }
        } catch (Exception e) {
            // Catching Exception also wraps runtime failures, such as a null stream from
            // requireNonNull.
            e.printStackTrace();
            throw new UploadException(e, publicName);
        }
    }

    /**
     * Each import gets a fresh random UUID as its internal name, so repeated imports of the same
     * content get distinct names and no duplicate check is made. The public name is resolved
     * before the try block, so a failure there propagates as it is rather than as an
     * UploadException.
     */
    public static final void importFileFromUri(
            Context ctx,
            Uri uri,
            String lastModified,
            String shareId,
            String originId
    ) throws UploadException {
        String internalName = UUID.randomUUID().toString();
        MediaFileManager mediaFileManager = MediaFileManager.instance;
        String publicName = mediaFileManager.resolveFileName(ctx, uri, internalName);
        try {
            File newFile = new File(mediaFileManager.getUploadDir(), internalName);
            InputStream stream = ctx.getContentResolver().openInputStream(Objects.requireNonNull(uri));
            String hash = mediaFileManager.copyAndHash(
                    Objects.requireNonNull(stream),
                    new FileOutputStream(newFile)
            );
            long size = newFile.length();
            // The EXIF time is read from the copied file, not the source URI, and becomes the
            // record's creation time.
            long metadataTime = mediaFileManager.getExifTime(newFile.getPath());

            FileRecord file = new FileRecord(
                    shareId, originId, internalName, Objects.requireNonNull(publicName),
                    size, hash, null, Long.valueOf(metadataTime)
            );

            // Unlike importSharedFile, this updates no state in the files table; it only inserts
            // the record.
            FileStore.insertFile(ctx, file);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UploadException(e, publicName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new UploadException(e, publicName);
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new UploadException(e, publicName);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            throw new UploadException(e, publicName);
        }
    }

    /**
     * Follows the same flow as importFileFromUri, but for bytes already in memory. The caller
     * supplies the public name, no EXIF time is read, and the creation time stays null.
     */
    public static final void importBytes(
            Context context,
            byte[] bytes,
            String publicName,
            String shareId,
            String originId
    ) throws UploadException {
        try {
            String internalName = UUID.randomUUID().toString();
            MediaFileManager mediaFileManager = MediaFileManager.instance;
            File newFile = new File(mediaFileManager.getUploadDir(), internalName);
            String hash = mediaFileManager.copyAndHash(
                    new ByteArrayInputStream(bytes),
                    new FileOutputStream(newFile)
            );
            long size = newFile.length();

            FileRecord file = new FileRecord(
                    shareId, originId, internalName, publicName,
                    size, hash, null, null
            );

            FileStore.insertFile(Objects.requireNonNull(context), file);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UploadException(e, publicName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new UploadException(e, publicName);
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new UploadException(e, publicName);
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            throw new UploadException(e, publicName);
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. Appending the separator stops
     * a sibling from matching: base /data/up gives prefix /data/up/, so /data/up2/f fails and
     * /data/up/f passes.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }
}
