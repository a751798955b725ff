/*
 * Models one entry of a sync listing and converts it to and from a JSON object. fromJson walks the
 * object's keys. It turns the three time fields from UTC text into epoch milliseconds through
 * convertTimes, and folds the nested FileLock object into locked and lockedBy via LockState.
 * toJson writes most fields back and turns the times into text with convertTimeToString. Both time
 * methods share two per-thread SimpleDateFormat instances, one pattern with milliseconds and one
 * without. getFileTypeSuffix derives a lower-case extension from publicName, and state is kept
 * locally using the STATE__ constants.
 */
package app.model.sync;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import json.JsonModel;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class FileEntry implements JsonModel {
    public long allocationSize;
    public int attributes;
    /**
     * company, downloaded, sync, uploadUrl and state are neither read by fromJson nor written by
     * toJson; only their setters change them.
     */
    public String company;
    public long createTick;
    /**
     * creationTime, lastAccessTime and lastWriteTime hold UTC epoch milliseconds. They are filled
     * by convertTimes and written by convertTimeToString, and 0 also stands for text that neither
     * pattern could parse.
     */
    public long creationTime;
    public boolean deleted;
    public boolean downloaded;
    public String fileHash;
    public long fileSize;
    public boolean hasHistory;
    public String internalName;
    public boolean file;
    public long lastAccessTime;
    public long lastWriteTime;
    public boolean local;
    public boolean locked;
    public String lockedBy;
    public int noOfChildren;
    public boolean offline;
    public String parentId;
    public String publicName;
    public String shareId;
    public long shareTick;
    public boolean sync;
    public long tick;
    public long updateTick;
    public String uploadUrl;
    public String uploadName;
    public String user;
    /**
     * Starts at 0, the value of STATE__SYNC, and changes only through setState.
     */
    public int state = 0;

    public static final int STATE__NOT_UPLOADED = 2;
    public static final int STATE__SYNC = 0;
    public static final int STATE__UPDATING = 1;
    public static final Companion Companion = new Companion(null);
    /**
     * The ThreadLocal initialisers below repeat these two patterns as literals instead of using
     * the constants, so editing a constant does not change parsing or formatting.
     */
    public static final String DATE_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String DATE_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * SimpleDateFormat keeps mutable state and is not safe to share across threads, so each thread
     * gets its own instance. 'Z' is a quoted literal, so the zone comes only from setTimeZone(UTC)
     * and never from the text.
     */
    public static ThreadLocal<SimpleDateFormat> utcMillisFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return simpleDateFormat;
        }
    };

    /**
     * Same setup without the fraction; convertTimes uses it as the first or the second attempt
     * depending on whether the text has a dot.
     */
    public static ThreadLocal<SimpleDateFormat> utcSecondsFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return simpleDateFormat;
        }
    };

    public final long getAllocationSize() {
        return this.allocationSize;
    }

    public final int getAttributes() {
        return this.attributes;
    }

    public final String getCompany() {
        return this.company;
    }

    public final long getCreateTick() {
        return this.createTick;
    }

    public final long getCreationTime() {
        return this.creationTime;
    }

    public final boolean getDeleted() {
        return this.deleted;
    }

    public final boolean getDownloaded() {
        return this.downloaded;
    }

    public final String getFileHash() {
        return this.fileHash;
    }

    public final long getFileSize() {
        return this.fileSize;
    }

    // Lower-cased text after the dot in the public name, or null when there is none
    public final String getFileTypeSuffix() {
        String name = this.publicName;
        if (name == null) {
            return null;
        }
        Intrinsics.checkNotNull(name);
        // The search runs backwards from the last character, so only the final dot counts:
        // "archive.tar.gz" gives index 11 and suffix "gz".
        int dotIndex = StringsKt.lastIndexOf(name, ".", StringsKt.getLastIndex(name), false);
        // -1 means there is no dot and 0 means the name starts with one, so "README" and
        // ".profile" both give null.
        if (dotIndex <= 0) {
            return null;
        }
        String name2 = this.publicName;
        Intrinsics.checkNotNull(name2);
        if (name2.length() < dotIndex + 1) {
            return null;
        }
        String name3 = this.publicName;
        Intrinsics.checkNotNull(name3);
        // A trailing dot passes the checks above and yields an empty suffix: "notes." has its dot
        // at 5, and substring(6) is "".
        String suffix = name3.substring(dotIndex + 1);
        Intrinsics.checkNotNullExpressionValue(suffix, "this as java.lang.String).substring(startIndex)");
        // Locale.ROOT keeps lower-casing independent of the device language, so "PDF" becomes
        // "pdf" on every device.
        Locale locale = Locale.ROOT;
        String lowerSuffix = suffix.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerSuffix, "this as java.lang.String).toLowerCase(Locale.ROOT)");
        return lowerSuffix;
    }

    public final boolean getHasHistory() {
        return this.hasHistory;
    }

    public final String getInternalName() {
        return this.internalName;
    }

    public final long getLastAccessTime() {
        return this.lastAccessTime;
    }

    public final long getLastWriteTime() {
        return this.lastWriteTime;
    }

    public final boolean getLocal() {
        return this.local;
    }

    public final String getLockedBy() {
        return this.lockedBy;
    }

    public final int getNoOfChildren() {
        return this.noOfChildren;
    }

    public final String getParentId() {
        return this.parentId;
    }

    public final String getPublicName() {
        return this.publicName;
    }

    public final String getShareId() {
        return this.shareId;
    }

    public final long getShareTick() {
        return this.shareTick;
    }

    public final int getState() {
        return this.state;
    }

    public final boolean getSync() {
        return this.sync;
    }

    public final long getTick() {
        return this.tick;
    }

    public final long getUpdateTick() {
        return this.updateTick;
    }

    public final String getUploadName() {
        return this.uploadName;
    }

    public final String getUploadUrl() {
        return this.uploadUrl;
    }

    public final String getUser() {
        return this.user;
    }

    public final boolean isFile() {
        return this.file;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final boolean isOffline() {
        return this.offline;
    }

    public final void setAllocationSize(long allocationSize) {
        this.allocationSize = allocationSize;
    }

    public final void setAttributes(int attributes) {
        this.attributes = attributes;
    }

    public final void setCompany(String company) {
        this.company = company;
    }

    public final void setCreateTick(long createTick) {
        this.createTick = createTick;
    }

    public final void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public final void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public final void setFile(boolean file) {
        this.file = file;
    }

    public final void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public final void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public final void setHasHistory(boolean hasHistory) {
        this.hasHistory = hasHistory;
    }

    public final void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public final void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    public final void setLastWriteTime(long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    public final void setLocal(boolean local) {
        this.local = local;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    public final void setNoOfChildren(int noOfChildren) {
        this.noOfChildren = noOfChildren;
    }

    public final void setOffline(boolean offline) {
        this.offline = offline;
    }

    public final void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public final void setPublicName(String publicName) {
        this.publicName = publicName;
    }

    public final void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public final void setShareTick(long shareTick) {
        this.shareTick = shareTick;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void setSync(boolean sync) {
        this.sync = sync;
    }

    public final void setTick(long tick) {
        this.tick = tick;
    }

    public final void setUpdateTick(long updateTick) {
        this.updateTick = updateTick;
    }

    public final void setUploadName(String uploadName) {
        this.uploadName = uploadName;
    }

    public final void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public final void setUser(String user) {
        this.user = user;
    }

    public final String convertTimeToString(long time) {
        // Uses the millisecond pattern in UTC. The resulting text contains a dot, so convertTimes
        // reads it back through its first branch without losing milliseconds.
        String str = utcMillisFormat.get().format(new Date(time));
        Intrinsics.checkNotNullExpressionValue(str, "dfServer1!!.get().format(Date(time))");
        return str;
    }

    // Parses a UTC server timestamp; the format with milliseconds is tried first when the text
    // has a fraction, the other format is the fallback, and 0 is returned if neither matches.
    public final long convertTimes(String timeStr) {
        SimpleDateFormat utcMillisFormat2;
        SimpleDateFormat utcSecondsFormat2;
        Intrinsics.checkNotNullParameter(timeStr, "timeStr");
        // Both patterns end in a literal Z, so text without one gets it appended; text that
        // already ends in Z is left as is.
        if (!StringsKt.endsWith(timeStr, "Z", false)) {
            timeStr = Intrinsics.stringPlus(timeStr, "Z");
        }
        // A dot marks a fractional part, so the millisecond pattern is tried first. Otherwise the
        // two formats swap roles and the seconds pattern goes first. In effect utcMillisFormat2 is
        // the first attempt and utcSecondsFormat2 the second, whatever their pattern.
        if (StringsKt.contains(timeStr, ".", false)) {
            SimpleDateFormat simpleDateFormat = utcMillisFormat.get();
            Intrinsics.checkNotNullExpressionValue(simpleDateFormat, "dfServer1!!.get()");
            utcMillisFormat2 = simpleDateFormat;
            SimpleDateFormat simpleDateFormat2 = utcSecondsFormat.get();
            Intrinsics.checkNotNullExpressionValue(simpleDateFormat2, "dfServer2!!.get()");
            utcSecondsFormat2 = simpleDateFormat2;
        } else {
            SimpleDateFormat simpleDateFormat3 = utcSecondsFormat.get();
            Intrinsics.checkNotNullExpressionValue(simpleDateFormat3, "dfServer2!!.get()");
            utcMillisFormat2 = simpleDateFormat3;
            SimpleDateFormat simpleDateFormat4 = utcMillisFormat.get();
            Intrinsics.checkNotNullExpressionValue(simpleDateFormat4, "dfServer1!!.get()");
            utcSecondsFormat2 = simpleDateFormat4;
        }
        // If the first parse fails, the other pattern is tried. If both fail, the stack trace is
        // printed and 0 is returned, the same value as the epoch instant.
        try {
            return utcMillisFormat2.parse(timeStr).getTime();
        } catch (ParseException ignored) {
            try {
                return utcSecondsFormat2.parse(timeStr).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                return 0L;
            }
        }
    }

    /**
     * Expects the parser on this object's START_OBJECT and stops at its END_OBJECT. Keys must
     * match exactly, including "ParrentId", "EndOfFile" and "FilehHash". Absent keys leave the
     * current values in place, so a reused instance keeps values from earlier reads.
     */
    public void fromJson(JsonParser parser) throws IOException {
        Intrinsics.checkNotNullParameter(parser, "parser");
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            // Moves from the key to its value so that every branch below reads the value token.
            parser.nextToken();
            if (Intrinsics.areEqual("ShareTick", fieldName)) {
                // The tick, count, size and attribute branches use getLongValue or getIntValue,
                // which throw for non-numeric tokens such as a JSON null.
                this.shareTick = parser.getLongValue();
            } else if (Intrinsics.areEqual("ShareId", fieldName)) {
                this.shareId = parser.getText();
            } else if (Intrinsics.areEqual("UploadName", fieldName)) {
                this.uploadName = parser.getText();
            } else if (Intrinsics.areEqual("InternalName", fieldName)) {
                this.internalName = parser.getText();
            } else if (Intrinsics.areEqual("Tick", fieldName)) {
                this.tick = parser.getLongValue();
            } else if (Intrinsics.areEqual("UpdateTick", fieldName)) {
                this.updateTick = parser.getLongValue();
            } else if (Intrinsics.areEqual("CreateTick", fieldName)) {
                this.createTick = parser.getLongValue();
            } else if (Intrinsics.areEqual("ParrentId", fieldName)) {
                this.parentId = parser.getText();
            } else if (Intrinsics.areEqual("NoOfChildren", fieldName)) {
                this.noOfChildren = parser.getIntValue();
            } else if (Intrinsics.areEqual("EndOfFile", fieldName)) {
                // The key EndOfFile carries the length stored in fileSize, and toJson writes
                // fileSize back under the same key.
                this.fileSize = parser.getLongValue();
            } else if (Intrinsics.areEqual("AllocationSize", fieldName)) {
                this.allocationSize = parser.getLongValue();
            } else if (Intrinsics.areEqual("PublicName", fieldName)) {
                this.publicName = parser.getText();
            } else if (Intrinsics.areEqual("CreationTime", fieldName)) {
                // A JSON null gives getText the text "null". That text becomes "nullZ", fails both
                // patterns in convertTimes and stores 0.
                String time = parser.getText();
                Intrinsics.checkNotNullExpressionValue(time, "time");
                this.creationTime = convertTimes(time);
            } else if (Intrinsics.areEqual("LastAccessTime", fieldName)) {
                String time2 = parser.getText();
                Intrinsics.checkNotNullExpressionValue(time2, "time");
                this.lastAccessTime = convertTimes(time2);
            } else if (Intrinsics.areEqual("LastWriteTime", fieldName)) {
                String time3 = parser.getText();
                Intrinsics.checkNotNullExpressionValue(time3, "time");
                this.lastWriteTime = convertTimes(time3);
            } else if (Intrinsics.areEqual("Attributes", fieldName)) {
                this.attributes = parser.getIntValue();
            } else if (Intrinsics.areEqual("Local", fieldName)) {
                this.local = parser.getBooleanValue();
            } else if (Intrinsics.areEqual("User", fieldName)) {
                this.user = parser.getText();
            } else if (Intrinsics.areEqual("Deleted", fieldName)) {
                this.deleted = parser.getBooleanValue();
            } else if (Intrinsics.areEqual("IsFile", fieldName)) {
                this.file = parser.getBooleanValue();
            } else if (Intrinsics.areEqual("IsOffline", fieldName)) {
                this.offline = parser.getBooleanValue();
            } else if (Intrinsics.areEqual("HasHistory", fieldName)) {
                this.hasHistory = parser.getBooleanValue();
            } else if (Intrinsics.areEqual("FilehHash", fieldName)) {
                this.fileHash = parser.getText();
            } else if (Intrinsics.areEqual("FileLock", fieldName)) {
                // A JSON null skips parsing and keeps LockState's defaults, giving locked false
                // and lockedBy "". An object is consumed by LockState through its own END_OBJECT,
                // so this loop resumes at the next key, and an unlocked object also yields "".
                // lockedBy stays null only when the key never appears.
                LockState lock = new LockState();
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    lock.fromJson(parser);
                }
                this.locked = lock.isLocked();
                this.lockedBy = lock.getLockedBy();
            } else {
                // Unknown keys are skipped together with any nested object or array, which keeps
                // the loop on this object's own keys.
                parser.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator generator) throws IOException {
        // Writes one object with the keys fromJson reads, in a fixed order, and the three times as
        // millisecond-pattern UTC text. FileLock is not written, so reading the output back leaves
        // locked and lockedBy unset.
        Intrinsics.checkNotNullParameter(generator, "generator");
        generator.writeStartObject();
        generator.writeNumberField("ShareTick", this.shareTick);
        // A null string field is written as a JSON null.
        generator.writeStringField("ShareId", this.shareId);
        generator.writeStringField("UploadName", this.uploadName);
        generator.writeStringField("InternalName", this.internalName);
        generator.writeNumberField("Tick", this.tick);
        generator.writeNumberField("UpdateTick", this.updateTick);
        generator.writeNumberField("CreateTick", this.createTick);
        generator.writeStringField("ParrentId", this.parentId);
        generator.writeNumberField("NoOfChildren", this.noOfChildren);
        generator.writeNumberField("EndOfFile", this.fileSize);
        generator.writeNumberField("AllocationSize", this.allocationSize);
        generator.writeStringField("PublicName", this.publicName);
        generator.writeStringField("CreationTime", convertTimeToString(this.creationTime));
        generator.writeStringField("LastAccessTime", convertTimeToString(this.lastAccessTime));
        generator.writeStringField("LastWriteTime", convertTimeToString(this.lastWriteTime));
        generator.writeNumberField("Attributes", this.attributes);
        generator.writeBooleanField("Local", this.local);
        generator.writeStringField("User", this.user);
        generator.writeBooleanField("Deleted", this.deleted);
        generator.writeBooleanField("IsFile", isFile());
        generator.writeBooleanField("IsOffline", this.offline);
        generator.writeBooleanField("HasHistory", this.hasHistory);
        generator.writeStringField("FilehHash", this.fileHash);
        generator.writeEndObject();
    }

    /**
     * Holds no members. The public constructor taking a marker only delegates to the private one,
     * and it is what builds the static Companion instance.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
