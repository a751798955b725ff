/*
 * Holds one file's metadata as immutable fields and writes them to ContentValues under the same
 * column names FileStore queries. It also supplies a creation time that falls back to the clock.
 * Identity is the internal name alone, so a set of records holds at most one entry per internal
 * name.
 */
package app.filedb;

import android.content.ContentValues;

import kotlin.jvm.internal.Intrinsics;
import app.time.Clock;

public final class FileRecord {

    public final String shareId;
    public final String parentId;
    public final String internalName;
    public final String publicName;
    public final long fileSize;
    public final String fileHash;
    public final Long creationTime;
    public final String filePath;

    public FileRecord(String shareId, String parentId, String internalName, String publicName, long fileSize, String fileHash, String filePath, Long creationTime) {
        this.shareId = shareId;
        this.parentId = parentId;
        this.fileSize = fileSize;
        this.publicName = publicName;
        this.fileHash = fileHash;
        this.internalName = internalName;
        this.filePath = filePath;
        this.creationTime = creationTime;
    }

    /**
     * Leaves share, parent, hash, path and creation time null, so a record built this way reports
     * the current time from getCreationTimeOrNow.
     */
    public FileRecord(String internalName, String publicName, long fileSize) {
        this.shareId = null;
        this.parentId = null;
        this.fileSize = fileSize;
        this.publicName = publicName;
        this.fileHash = null;
        this.internalName = internalName;
        this.filePath = null;
        this.creationTime = null;
    }

    public final ContentValues toContentValues(){
        ContentValues v = new ContentValues(7);

        v.put("share_id", shareId);
        v.put("parent_id", parentId);
        v.put("internal_name", internalName);
        v.put("public_name", publicName);
        v.put("file_size", fileSize);
        v.put("file_hash", fileHash);
        v.put("file_path", filePath);
        v.put("creation_time", creationTime);

        return v;
    }

    public final long getCreationTimeOrNow(){
        // Null and 0 both count as no creation time, for example a row whose creation_time was
        // read back as 0.
        if (creationTime == null || creationTime == 0){
            return Clock.now();
        }
        else {
            return creationTime;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || FileRecord.class != o.getClass()) return false;
        FileRecord other = (FileRecord) o;
        // Only internalName is compared, and two null names compare equal.
        return Intrinsics.areEqual(internalName, other.internalName);
    }

    @Override
    public int hashCode() {
        // Unlike equals, this dereferences internalName, so internalName must be non-null before
        // the record goes into a hash-based set.
        return internalName.hashCode();
    }

}
