/*
 * Turns the current row of a cursor queried with the columns array into a new FileEntry. It reads
 * every column after _id by position and converts integer flags to booleans, so the array order
 * and the read order must stay in step.
 */
package app.filedb;

import android.database.Cursor;

import app.model.sync.FileEntry;

public final class FileCursorMapper {

    public static final String[] columns = new String[]{

            "_id", "internal_name", "public_name",
            "attributes", "parent_id",
            "share_id", "downloaded",
            "creation_time", "last_write_time",
            "download_url", "download_name",
            "tick", "file_size",
            "last_access_time", "local", "user",
            "sync"

    };

    public static final FileEntry fromCursor(Cursor cursor){
        FileEntry entry = new FileEntry();

        // Index 0 is _id, which is never read. Each getter then takes the next index, so adding or
        // reordering a column needs matching changes in both the array and this sequence of reads.
        int i=1;

        entry.setInternalName(cursor.getString(i++));
        entry.setPublicName(cursor.getString(i++));
        entry.setAttributes(cursor.getInt(i++));
        entry.setParentId(cursor.getString(i++));
        entry.setShareId(cursor.getString(i++));
        entry.setDownloaded(cursor.getInt(i++) != 0);
        entry.setCreationTime(cursor.getLong(i++));
        entry.setLastWriteTime(cursor.getLong(i++));
        entry.setUploadUrl(cursor.getString(i++));
        entry.setUploadName(cursor.getString(i++));
        entry.setTick(cursor.getLong(i++));
        entry.setFileSize(cursor.getLong(i++));
        entry.setLastAccessTime(cursor.getLong(i++));
        entry.setLocal(cursor.getInt(i++) != 0);
        entry.setUser(cursor.getString(i++));
        entry.setSync(cursor.getInt(i++) != 0);

        return entry;
    }

}
