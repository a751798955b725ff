/*
 * Reads and writes file rows through a content provider, keeping a downloads table and a files
 * table in step. insertFile adds a row to each in one batch, and getAllFiles and getFirstFile read
 * downloads rows back as FileRecords. deleteFile removes the downloads row and either deletes or
 * resets the matching files row, depending on its state. Batch failures are caught and printed, so
 * callers get no signal either way.
 */
package app.filedb;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import app.model.sync.FileEntry;
import app.settings.AppSettings;

import com.fenrilix.clouddrive.provider.ProviderContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public final class FileStore {

    /**
     * Both readers below fetch by position, so indices 0 to 7 follow this order;
     * FileRecord.toContentValues writes the same names.
     */
    public static final String[] columns = new String[] {
            "share_id", "parent_id", "internal_name",
            "public_name", "file_size", "file_hash",
            "file_path", "creation_time"
    };

    public static final void insertFile(Context context, FileRecord file){
        ContentResolver resolver = context.getContentResolver();

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // The downloads row takes every field of the record as it is, including a null creation
        // time.
        ops.add(ContentProviderOperation.newInsert(ProviderContract.DownloadsUris.uri)
                .withValues(file.toContentValues()).build());

        long currentTimeMillis = new Date().getTime();
        // creation_time and last_write_time both get this value, so a record without a creation
        // time is stamped with the current time, as last_access_time is.
        long creationTime = file.getCreationTimeOrNow();

        ContentValues cv = new ContentValues(12);

        cv.put("share_id", file.shareId);
        cv.put("internal_name", file.internalName);
        cv.put("tick", 0);
        cv.put("parent_id", file.parentId);
        cv.put("file_size", file.fileSize);
        cv.put("public_name", file.publicName);
        cv.put("creation_time", creationTime);
        cv.put("last_access_time", currentTimeMillis);
        cv.put("last_write_time", creationTime);

        cv.put("attributes", 32);

        cv.put("user", AppSettings.instance.getUserMail());
        // deleteFile later treats state 2 as a row it may delete outright.
        cv.put("state", 2);

        ops.add(ContentProviderOperation.newInsert(ProviderContract.FilesUris.filesUri)
                .withValues(cv)
                .build());

        try {
            resolver.applyBatch("com.fenrilix.procloud.provider", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one record per row. Records are equal by internal name and HashSet.add keeps the
     * existing element, so only the first row for each internal name is kept. A null cursor yields
     * an empty set.
     */
    public static final HashSet<FileRecord> getAllFiles(Context ctx){
        HashSet<FileRecord> files = new HashSet<>();

        ContentResolver resolver = ctx.getContentResolver();

        Cursor c = resolver.query(
                ProviderContract.DownloadsUris.uri, columns, null,
                null, null
        );

        if (c != null){
            while (c.moveToNext()){
                String shareId = c.getString(0);
                String parentId = c.getString(1);
                String iname = c.getString(2);
                String pname = c.getString(3);
                long fileSize = c.getLong(4);
                String hash = c.getString(5);
                String path = c.getString(6);
                // Boxed from a primitive getLong, so creationTime is never null here; a stored 0
                // is later read as missing by getCreationTimeOrNow.
                Long creationTime = c.getLong(7);
                FileRecord file = new FileRecord(shareId, parentId, iname, pname, fileSize, hash, path, creationTime);
                files.add(file);
            }
            c.close();
        }
        return files;
    }

    public static final FileRecord getFirstFile(Context ctx){
        ContentResolver resolver = ctx.getContentResolver();
        Cursor c = resolver.query(ProviderContract.DownloadsUris.uri,
                columns, null, null,
                "priority ASC, _id ASC LIMIT 1");
        FileRecord f = null;
        if (c != null){
            while(c.moveToNext()){
                String shareId = c.getString(0);
                String parentId = c.getString(1);
                String iname = c.getString(2);
                String pname = c.getString(3);
                long fileSize = c.getLong(4);
                String hash = c.getString(5);
                String path = c.getString(6);
                Long creationTime = c.getLong(7);
                f = new FileRecord(shareId, parentId, iname, pname, fileSize, hash, path, creationTime);
            }
            c.close();
        }
        return f;
    }

    public static final void deleteFile(Context ctx,String internalFileName) {


            ContentResolver resolver = ctx.getContentResolver();

            ArrayList<ContentProviderOperation> ops = new ArrayList<>();

            // The files row is looked up first because its state decides between deleting it and
            // resetting it.
            FileEntry entry = FileStore2.instance.findByInternalName(ctx, internalFileName);

            if (entry != null) {
                // State 2 is what insertFile writes, so rows created there are removed; rows in
                // any other state are kept with state set to 0.
                if (entry.getState() == 2) {
                    ops.add(ContentProviderOperation.newDelete(ProviderContract.FilesUris.filesUri)
                            .withSelection(
                                    "internal_name=?", new String[]{internalFileName}
                            )
                            .build());
                } else {

                        ops.add(ContentProviderOperation.newUpdate(ProviderContract.FilesUris.filesUri)
                                .withValue("state", 0)
                                .withSelection(
                                        "internal_name=?", new String[]{internalFileName}
                                )
                                .build());

                }
            }

            // Added whether or not a files row was found, so the downloads row is removed even
            // when entry is null.
            ops.add(ContentProviderOperation.newDelete(ProviderContract.DownloadsUris.uri)
                    .withSelection(
                            "internal_name=?",new String[]{internalFileName}
                    )
                    .build());

            try {
                resolver.applyBatch("com.fenrilix.procloud.provider", ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }


    }
}
