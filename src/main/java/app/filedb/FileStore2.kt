/*
 * Reads and writes file rows through the provider's files URI, turning cursor rows into FileEntry
 * objects and back. Every query passes the shared columns projection, and readItem reads by
 * position from it, so the two must stay in the same order. insertFiles stores incoming entries in
 * bulk batches, removes deleted ones from the provider and from local files, and returns the next
 * share tick. A single shared instance is kept in the companion object.
 */
package app.filedb

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import app.events.dispatch.MediaFileManager
import app.files.util.ManagedShareQueries
import app.model.sync.FileEntry
import com.fenrilix.clouddrive.provider.ProviderContract

class FileStore2 {

    // ---------------------------------------------------------------------------------------------
    // region Database Methods
    // ---------------------------------------------------------------------------------------------

    fun isShareRoot(context: Context, entryId: String): Boolean {
        val contentResolver = context.contentResolver

        val selection = "parent_id=?"
        val selectionArgs = arrayOf(entryId)

        val filesUri = ProviderContract.FilesUris.filesUri
        val cursor = contentResolver.query(filesUri, columns, selection, selectionArgs, null)

        if (cursor != null) {
            while (cursor.moveToNext()) {
                val item = readItem(cursor)

                // A child of entryId whose internal name equals its parent id is entryId's own row
                // pointing at itself, which is taken to mean entryId is a share root. The cursor
                // is closed before the early return.
                if (item.internalName == item.parentId) {
                    cursor.close()
                    return true
                }
            }
            cursor.close()
        }

        return false
    }

    /**
     * Returns every row whose parent_id is entryId, in provider order, or an empty list when
     * nothing matches or the query yields no cursor.
     */
    fun listChildren(context: Context, entryId: String): List<FileEntry> {
        val items = ArrayList<FileEntry>()
        val contentResolver = context.contentResolver

        val selection = "parent_id=?"
        val selectionArgs = arrayOf(entryId)

        val filesUri = ProviderContract.FilesUris.filesUri
        val cursor = contentResolver.query(filesUri, columns, selection, selectionArgs, null)

        if (cursor != null) {
            while (cursor.moveToNext()) {
                val item = readItem(cursor)
                items.add(item)
            }
            cursor.close()
        }

        return items
    }

    fun findByInternalName(ctx: Context, internalName: String): FileEntry? {
        val resolver = ctx.getContentResolver()
        val uri = ProviderContract.FilesUris.filesUri

        val selection = "internal_name=?"
        val args = arrayOf(internalName)
        var entry: FileEntry? = null
        val cursor = resolver.query(uri, columns, selection, args, null)
        if (cursor != null) {
            // When several rows share the name, the last one read is returned; the result is null
            // when none match.
            while (cursor.moveToNext()) {
                entry = readItem(cursor)
            }
            cursor.close()
        }
        return entry
    }

    fun hasLocalCopy(context: Context, entry: FileEntry): Boolean {
        // Only folders can count. A folder qualifies when a share is found whose sub-share name
        // equals its internal name, and files always return false.
        if (!entry.isFile()) {
            val shareName: String? = entry.getInternalName()
            if (shareName != null && ManagedShareQueries.findShareBySubShareName(context, shareName) != null) {
                return true
            }
        }
        return false
    }

    /**
     * Generates Java overloads for the defaulted shareId and parentId.
     */
    @JvmOverloads
    fun insertFiles(
        ctx: Context,
        files: MutableList<FileEntry>,
        shareId: String? = null,
        parentId: String? = null
    ): Long {

        var shareTick: Long = 0
        val cursor = ctx.contentResolver
        val values = ArrayList<ContentValues>(50)

        var count = 0

        for (entry in files) {
            // Overwritten on each entry, so the result is the last entry's share tick plus one, or
            // 0 for an empty list.
            shareTick = entry.getShareTick() + 1

            if (!entry.getDeleted()) {

                val cv = ContentValues(20)
                // A non-empty shareId overrides the entry's own share id.
                cv.put("share_id", if (shareId == null || shareId.isEmpty()) entry.getShareId() else shareId)
                cv.put("download_url", entry.getUploadUrl())
                cv.put("download_name", entry.getUploadName())
                cv.put("internal_name", entry.getInternalName())
                cv.put("tick", entry.getTick())
                // parentId replaces the parent only for entries whose parent id equals their share
                // id, which places items at the share root under it.
                cv.put("parent_id", if (parentId != null && entry.getShareId() == entry.getParentId()) parentId else entry.getParentId())
                cv.put("file_size", entry.getFileSize())
                cv.put("public_name", entry.getPublicName())
                cv.put("creation_time", entry.getCreationTime())
                cv.put("last_access_time", entry.getLastAccessTime())
                cv.put("last_write_time", entry.getLastWriteTime())
                cv.put("attributes", entry.getAttributes())
                cv.put("local", entry.getLocal())
                cv.put("user", entry.getUser())
                cv.put("locked", entry.isLocked())
                cv.put("locked_by", entry.getLockedBy())
                if (entry.getFileTypeSuffix() != null) {
                    cv.put("file_type", entry.getFileTypeSuffix())
                }
                values.add(cv)
                count++

            } else {
                // A deleted entry is removed by internal name from the provider and its local file
                // tree is deleted; it doesn't count toward the batch.
                cursor.delete(Uri.withAppendedPath(ProviderContract.FilesUris.filesUri, entry.getInternalName()), null, null)
                MediaFileManager.instance.deleteRecursively(
                    MediaFileManager.instance.buildFile(entry.getShareId(), entry.getParentId(), entry.getInternalName()))
            }

            // insert in batches of 50, pausing briefly between batches
            if (count == 50) {
                // With 120 live entries this sends two batches of 50, each followed by the pause,
                // and the last 20 go after the loop.
                cursor.bulkInsert(ProviderContract.FilesUris.filesUri, values.toTypedArray())
                values.clear()
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                count = 0
            }
        }
        // Sends whatever is left, which may be an empty array.
        cursor.bulkInsert(ProviderContract.FilesUris.filesUri, values.toTypedArray())
        return shareTick
    }

    fun readItem(cc: Cursor): FileEntry {
        val fi = FileEntry()

        // Indexes 1 to 19 follow columns, skipping _id at 0, and file_type at 20 is not read. For
        // the file flag, attributes 0x30 mark a folder, while 0x20 leaves bit 0x10 clear and marks
        // a file.
        fi.setInternalName(cc.getString(1))
        fi.setPublicName(cc.getString(2))
        fi.setAttributes(cc.getInt(3))
        fi.setParentId(cc.getString(4))
        fi.setShareId(cc.getString(5))
        fi.setDownloaded(cc.getInt(6) != 0)
        fi.setCreationTime(cc.getLong(7))
        fi.setLastWriteTime(cc.getLong(8))
        fi.setUploadUrl(cc.getString(9))
        fi.setUploadName(cc.getString(10))
        fi.setTick(cc.getLong(11))
        fi.setFileSize(cc.getLong(12))
        fi.setLastAccessTime(cc.getLong(13))
        fi.setLocal(cc.getInt(14) != 0)
        fi.setUser(cc.getString(15))
        fi.setSync(cc.getInt(16) != 0)
        fi.setState(cc.getInt(17))
        // attribute bit 0x10 marks a folder
        fi.setFile(fi.getAttributes() and 0x10 != 0x10)
        fi.setLocked(cc.getInt(18) != 0)
        fi.setLockedBy(cc.getString(19))
        return fi
    }

    // endregion

    companion object {

        /**
         * A shared instance for callers, exposed to Java as a plain field.
         */
        @JvmField
        val instance = FileStore2()

        @JvmField
        val columns = arrayOf(
                "_id",
                "internal_name",
                "public_name",
                "attributes",
                "parent_id",
                "share_id",
                "downloaded",
                "creation_time",
                "last_write_time",
                "download_url",
                "download_name",
                "tick",
                "file_size",
                "last_access_time",
                "local",
                "user",
                "sync",
                "state",
                "locked",
                "locked_by",
                "file_type")
    }

}
