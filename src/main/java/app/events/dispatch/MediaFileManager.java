/*
 * Provides file helpers for the app's storage area and for content URIs. The directory getters
 * derive folders from baseDir, cache them in static fields and create them on first use, and the
 * clear methods build on those getters. Streams and file ranges are read in 4096-byte blocks and
 * hashed with MD5, and the digests are rendered by toHexString. Byte counts are shown in
 * 1024-based units, with formatSize, scaleSize and getSizeUnit sharing one unit-index formula.
 * getIconRes maps a file name to a list icon through getMimeType and the mimeIcons table.
 */
package app.events.dispatch;

import timber.log.Timber;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import kotlin.jvm.internal.Intrinsics;

import com.fenrilix.procloud.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import kotlin.text.StringsKt;

/**
 * Shared file helper. The directory fields are static, so baseDir must be set before buildFile or
 * any get*Dir call.
 */
public final class MediaFileManager {
    public static File baseDir;
    public static File tempDir;
    public static File cacheDir;
    public static File galleryDir;
    public static File publicDir;
    public static File uploadDir;
    /**
     * Shared instance that other code, such as the share intent helpers, calls these methods
     * through; every field is static, so the class holds no per-instance state.
     */
    public static final MediaFileManager instance = new MediaFileManager();
    public static List<File> pendingFiles = new ArrayList<>();
    /**
     * Maps a MIME type to the drawable for a list row. getIconRes looks types up exactly as
     * getMimeType returns them, so keys must be lower-case.
     */
    public static ArrayMap<String, Integer> mimeIcons;

    static {
        // Runs once when the class loads, before any getIconRes call can use the table. Several
        // types share one boxed drawable id; every image type uses photoIcon, for example. Any
        // type not put here falls back to the uncategorized icon in getIconRes. The initial
        // capacity of 7 is only a sizing hint, and the map grows to hold every entry.
        ArrayMap<String, Integer> map = new ArrayMap<>(7);
        mimeIcons = map;
        Integer htmlIcon = Integer.valueOf(R.drawable.ic_html_item);
        Intrinsics.checkNotNull(map);
        map.put("text/html", htmlIcon);
        Map<String, Integer> map2 = mimeIcons;
        Intrinsics.checkNotNull(map2);
        map2.put("text/plain", Integer.valueOf(R.drawable.ic_txt_item));
        Map<String, Integer> map3 = mimeIcons;
        Intrinsics.checkNotNull(map3);
        Integer photoIcon = Integer.valueOf(R.drawable.ic_photo_item);
        map3.put("image/bmp", photoIcon);
        Map<String, Integer> map4 = mimeIcons;
        Intrinsics.checkNotNull(map4);
        map4.put("image/vnd.djvu", photoIcon);
        Map<String, Integer> map5 = mimeIcons;
        Intrinsics.checkNotNull(map5);
        map5.put("image/vnd.dwg", photoIcon);
        Map<String, Integer> map6 = mimeIcons;
        Intrinsics.checkNotNull(map6);
        map6.put("image/gif", photoIcon);
        Map<String, Integer> map7 = mimeIcons;
        Intrinsics.checkNotNull(map7);
        map7.put("image/x-icon", photoIcon);
        Map<String, Integer> map8 = mimeIcons;
        Intrinsics.checkNotNull(map8);
        map8.put("image/jpeg", photoIcon);
        Map<String, Integer> map9 = mimeIcons;
        Intrinsics.checkNotNull(map9);
        map9.put("image/vnd.adobe.photoshop", photoIcon);
        Map<String, Integer> map10 = mimeIcons;
        Intrinsics.checkNotNull(map10);
        map10.put("image/png", photoIcon);
        Map<String, Integer> map11 = mimeIcons;
        Intrinsics.checkNotNull(map11);
        map11.put("image/svg+xml", photoIcon);
        Map<String, Integer> map12 = mimeIcons;
        Intrinsics.checkNotNull(map12);
        map12.put("image/tiff", photoIcon);
        Map<String, Integer> map13 = mimeIcons;
        Intrinsics.checkNotNull(map13);
        map13.put("image/webp", photoIcon);
        Map<String, Integer> map14 = mimeIcons;
        Intrinsics.checkNotNull(map14);
        Integer movieIcon = Integer.valueOf(R.drawable.ic_movie_item);
        map14.put("video/3gpp", movieIcon);
        Map<String, Integer> map15 = mimeIcons;
        Intrinsics.checkNotNull(map15);
        map15.put("video/3gpp2", movieIcon);
        Map<String, Integer> map16 = mimeIcons;
        Intrinsics.checkNotNull(map16);
        map16.put("video/x-msvideo", movieIcon);
        Map<String, Integer> map17 = mimeIcons;
        Intrinsics.checkNotNull(map17);
        map17.put("video/x-f4v", movieIcon);
        Map<String, Integer> map18 = mimeIcons;
        Intrinsics.checkNotNull(map18);
        map18.put("video/x-flv", movieIcon);
        Map<String, Integer> map19 = mimeIcons;
        Intrinsics.checkNotNull(map19);
        map19.put("video/x-fli", movieIcon);
        Map<String, Integer> map20 = mimeIcons;
        Intrinsics.checkNotNull(map20);
        map20.put("video/h261", movieIcon);
        Map<String, Integer> map21 = mimeIcons;
        Intrinsics.checkNotNull(map21);
        map21.put("video/h263", movieIcon);
        Map<String, Integer> map22 = mimeIcons;
        Intrinsics.checkNotNull(map22);
        map22.put("video/h264", movieIcon);
        Map<String, Integer> map23 = mimeIcons;
        Intrinsics.checkNotNull(map23);
        map23.put("video/x-m4v", movieIcon);
        Map<String, Integer> map24 = mimeIcons;
        Intrinsics.checkNotNull(map24);
        map24.put("video/x-ms-asf", movieIcon);
        Map<String, Integer> map25 = mimeIcons;
        Intrinsics.checkNotNull(map25);
        map25.put("video/x-ms-wm", movieIcon);
        Map<String, Integer> map26 = mimeIcons;
        Intrinsics.checkNotNull(map26);
        map26.put("video/x-ms-wmx", movieIcon);
        Map<String, Integer> map27 = mimeIcons;
        Intrinsics.checkNotNull(map27);
        map27.put("video/x-ms-wmv", movieIcon);
        Map<String, Integer> map28 = mimeIcons;
        Intrinsics.checkNotNull(map28);
        map28.put("video/x-ms-wvx", movieIcon);
        Map<String, Integer> map29 = mimeIcons;
        Intrinsics.checkNotNull(map29);
        map29.put("video/mpeg", movieIcon);
        Map<String, Integer> map30 = mimeIcons;
        Intrinsics.checkNotNull(map30);
        map30.put("video/mp4", movieIcon);
        Map<String, Integer> map31 = mimeIcons;
        Intrinsics.checkNotNull(map31);
        map31.put("application/mp4", movieIcon);
        Map<String, Integer> map32 = mimeIcons;
        Intrinsics.checkNotNull(map32);
        map32.put("video/ogg", movieIcon);
        Map<String, Integer> map33 = mimeIcons;
        Intrinsics.checkNotNull(map33);
        map33.put("video/webm", movieIcon);
        Map<String, Integer> map34 = mimeIcons;
        Intrinsics.checkNotNull(map34);
        map34.put("video/quicktime", movieIcon);
        Map<String, Integer> map35 = mimeIcons;
        Intrinsics.checkNotNull(map35);
        Integer audioIcon = Integer.valueOf(R.drawable.ic_audio_item);
        map35.put("audio/x-aac", audioIcon);
        Map<String, Integer> map36 = mimeIcons;
        Intrinsics.checkNotNull(map36);
        map36.put("audio/vnd.dts", audioIcon);
        Map<String, Integer> map37 = mimeIcons;
        Intrinsics.checkNotNull(map37);
        map37.put("audio/vnd.dts.hd", audioIcon);
        Map<String, Integer> map38 = mimeIcons;
        Intrinsics.checkNotNull(map38);
        map38.put("audio/x-mpegurl", audioIcon);
        Map<String, Integer> map39 = mimeIcons;
        Intrinsics.checkNotNull(map39);
        map39.put("audio/x-ms-wma", audioIcon);
        Map<String, Integer> map40 = mimeIcons;
        Intrinsics.checkNotNull(map40);
        map40.put("audio/midi", audioIcon);
        Map<String, Integer> map41 = mimeIcons;
        Intrinsics.checkNotNull(map41);
        map41.put("audio/mpeg", audioIcon);
        Map<String, Integer> map42 = mimeIcons;
        Intrinsics.checkNotNull(map42);
        map42.put("audio/mp4", audioIcon);
        Map<String, Integer> map43 = mimeIcons;
        Intrinsics.checkNotNull(map43);
        map43.put("audio/ogg", audioIcon);
        Map<String, Integer> map44 = mimeIcons;
        Intrinsics.checkNotNull(map44);
        map44.put("audio/webm", audioIcon);
        Map<String, Integer> map45 = mimeIcons;
        Intrinsics.checkNotNull(map45);
        map45.put("audio/x-wav", audioIcon);
        Map<String, Integer> map46 = mimeIcons;
        Intrinsics.checkNotNull(map46);
        // The PDF, presentation, word-processing, spreadsheet and archive types each get their own
        // icon, and the older and newer variants of one office format share a single id.
        map46.put("application/pdf", Integer.valueOf(R.drawable.ic_pdf_item));
        Map<String, Integer> map47 = mimeIcons;
        Intrinsics.checkNotNull(map47);
        Integer pptIcon = Integer.valueOf(R.drawable.ic_ppt_item);
        map47.put("application/vnd.ms-powerpoint", pptIcon);
        Map<String, Integer> map48 = mimeIcons;
        Intrinsics.checkNotNull(map48);
        map48.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", pptIcon);
        Map<String, Integer> map49 = mimeIcons;
        Intrinsics.checkNotNull(map49);
        Integer docIcon = Integer.valueOf(R.drawable.ic_doc_item);
        map49.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", docIcon);
        Map<String, Integer> map50 = mimeIcons;
        Intrinsics.checkNotNull(map50);
        map50.put("application/msword", docIcon);
        Map<String, Integer> map51 = mimeIcons;
        Intrinsics.checkNotNull(map51);
        Integer excelIcon = Integer.valueOf(R.drawable.ic_excel_item);
        map51.put("application/vnd.ms-excel", excelIcon);
        Map<String, Integer> map52 = mimeIcons;
        Intrinsics.checkNotNull(map52);
        map52.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", excelIcon);
        Map<String, Integer> map53 = mimeIcons;
        Intrinsics.checkNotNull(map53);
        Integer archiveIcon = Integer.valueOf(R.drawable.ic_archive_item);
        map53.put("application/zip", archiveIcon);
        Map<String, Integer> map54 = mimeIcons;
        Intrinsics.checkNotNull(map54);
        map54.put("application/x-7z-compressed", archiveIcon);
        Map<String, Integer> map55 = mimeIcons;
        Intrinsics.checkNotNull(map55);
        map55.put("application/x-rar-compressed", archiveIcon);
    }

    /**
     * Hashes the rest of the stream with MD5 in 4096-byte reads until read returns -1, so the
     * stream is consumed. It is not closed here, so the caller keeps ownership of it. The 16-byte
     * digest comes back in toHexString form, with 16 pairs and 15 dashes for 47 characters. An
     * empty stream still yields the digest of zero bytes.
     */
    public final String calculateChecksum(InputStream inputStream) throws IOException, NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer, 0, 4096);
            if (read != -1) {
                instance.update(buffer, 0, read);
            } else {
                byte[] digest = instance.digest();
                return toHexString(digest);
            }
        }
    }

    /**
     * Deletes the direct entries of the gallery folder, and first creates the folder if it is
     * missing. File.delete cannot remove a subdirectory that still holds files, so that entry is
     * logged and skipped like any other failure, and the loop goes on. listFiles returns null on
     * an I/O error, which leaves nothing to do. An IOException from getGalleryDir is printed
     * rather than thrown.
     */
    public final void clearGalleryDir() {
        try {
            File dir = getGalleryDir();
            Intrinsics.checkNotNull(dir);
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (!file.delete()) {
                        Object[] args = {file.getName()};
                        Timber.w("Could not delete file: %s", args);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rules as clearGalleryDir, applied to the public folder.
     */
    public final void clearPublicDir() {
        try {
            File dir = getPublicDir();
            Intrinsics.checkNotNull(dir);
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (!file.delete()) {
                        Object[] args = new Object[1];
                        args[0] = file.getName();
                        Timber.w("Could not delete file: %s", args);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Formats the bytes as dash-separated, upper-case hex pairs.
    public final String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        int length = bytes.length;
        int index = 0;
        while (index < length) {
            byte value = bytes[index];
            // The dash goes before every pair except the first, so n bytes give 3n - 1 characters.
            if (index > 0) {
                sb.append("-");
            }
            index++;
            // Adding 0x100 forces a three-digit hex string so that a leading zero survives, and
            // substring(1) then drops the extra digit. Byte 0x0A gives 10 + 256 = 266, which
            // prints as "10a" and becomes "0a". Byte -1 masks to 255 and gives "1ff", then "ff".
            // An empty array yields an empty string.
            String hexString = Integer.toString((value & 0xff) + 0x100, 16);
            String substring = hexString.substring(1);
            sb.append(substring);
        }
        String result = sb.toString();
        String upperCase = result.toUpperCase();
        return upperCase;
    }

    /**
     * Copies the input to the output while hashing the same bytes, so the returned MD5 text, in
     * toHexString form, describes exactly what was written. Each block is written before it is
     * hashed, and if a write throws, no hash is returned. Neither stream is flushed or closed
     * here.
     */
    public final String copyAndHash(InputStream inputStream, OutputStream outputStream) throws IOException, NoSuchAlgorithmException {
        byte[] buffer = new byte[4096];
        MessageDigest instance = MessageDigest.getInstance("MD5");
        while (true) {
            int read = inputStream.read(buffer, 0, 4096);
            if (read != -1) {
                outputStream.write(buffer, 0, read);
                instance.update(buffer, 0, read);
            } else {
                byte[] digest = instance.digest();
                return toHexString(digest);
            }
        }
    }

    /**
     * Joins baseDir/dir/subDir/name without touching the file system, so nothing is created or
     * checked. Example: dir "a", subDir "b" and name "c.txt" give baseDir/a/b/c.txt.
     */
    public final File buildFile(String dir, String subDir, String name) {
        File file = new File(baseDir, dir);
        return new File(new File(file, subDir), name);
    }

    /**
     * Deletes children depth-first, then the file itself. If listFiles returns null, the children
     * are skipped and only the final delete is tried. The returned value comes from that last
     * File.delete, which fails for a directory that still has entries.
     */
    public final boolean deleteRecursively(File file) {
        Intrinsics.checkNotNull(file);
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                boolean success = true;
                int length = listFiles.length;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        break;
                    }
                    File child = listFiles[index];
                    index++;
                    // Once one child fails, the remaining children are not visited.
                    if (success) {
                        success = deleteRecursively(child);
                    } else {
                        success = false;
                    }
                }
            }
        }
        return file.delete();
    }

    /**
     * Picks the unit from floor(log base 1024 of size), the same index that formatSize uses. For
     * 1536 bytes this is 1.058, so index 1 gives "kB". The table has seven entries, and
     * Long.MAX_VALUE gives about 6.3, so the index stays in range.
     */
    public final String getSizeUnit(long size) {
        if (size <= 0) {
            return "0 B";
        }
        return new String[]{"B", "kB", "MB", "GB", "TB", "PB", "EB"}[(int) (Math.log10(size) / Math.log10(1024.0d))];
    }

    /**
     * Divides size by 1024 raised to the unit index, giving the number that goes with getSizeUnit.
     * Example: 1536 gives 1536 / 1024 = 1.5, and 3145728 gives 3.0. Zero or negative sizes give 0.
     */
    public final double scaleSize(long size) {
        if (size <= 0) {
            return 0.0d;
        }
        double value = size;
        return value / Math.pow(1024.0d, (int) (Math.log10(value) / Math.log10(1024.0d)));
    }

    /**
     * "Uploading 1.5 MB of 3 MB": textId takes the part done of size at progress percent, its unit
     * and the whole size.
     */
    public final String formatProgress(Context context, int textId, int progress, long size) {
        // Example: size 3145728 and progress 50 give scaleSize 3.0 times 50 / 100 = 1.5, which
        // formats as "1.5", with unit "MB" and total "3 MB". The string resource must take three
        // format arguments in this order.
        return context.getString(textId, new DecimalFormat("#,##0.#").format(scaleSize(size) * progress / 100.0f),
                getSizeUnit(size), formatSize(size));
    }

    /**
     * Returns the extension with its dot, taken from the last dot in the name. "photo.jpg" gives
     * ".jpg", "archive.tar.gz" gives ".gz", and a name with no dot gives "". A leading dot counts,
     * so ".nomedia" returns the whole name. getMimeType, by contrast, drops the dot.
     */
    public final String getExtension(File file) {
        String name = file.getName();
        int lastIndexOf = name.lastIndexOf('.', StringsKt.getLastIndex(name));
        String extension;
        if (lastIndexOf >= 0) {
            extension = name.substring(lastIndexOf);
        } else {
            extension = "";
        }
        return extension;
    }

    // Reads the range [start, end) of the file; the bytes are kept in the buffer unless skipData is set.
    public final ChunkBuffer readChunk(long start, long end, RandomAccessFile randomAccessFile, boolean skipData) throws IOException {
        // data starts as the 4096-byte array from ChunkBuffer and is replaced by an exact-size
        // array only when the bytes are kept. Because end - start is cast to int, a kept range
        // must fit in an int, and start must not exceed end.
        ChunkBuffer chunkBuffer = new ChunkBuffer();
        if (!skipData) {
            chunkBuffer.data = new byte[(int) (end - start)];
        }
        long remaining = end - start;
        byte[] buffer = new byte[4096];
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            randomAccessFile.seek(start);
            int offset = 0;
            while (remaining > 0) {
                // Reads at most 4096 bytes per pass and trims the last read to what is left.
                // Example: start 0 and end 10000 read 4096, 4096 and 1808 bytes. The offset into
                // data advances by each read, so the blocks land one after another.
                int read = remaining > 4096 ? randomAccessFile.read(buffer, 0, 4096) : randomAccessFile.read(buffer, 0, (int) remaining);
                if (!skipData) {
                    System.arraycopy(buffer, 0, chunkBuffer.data, offset, read);
                    offset += read;
                }
                instance.update(buffer, 0, read);
                remaining -= (long) read;
            }
            instance.digest();
        } catch (IOException e) {
            // An I/O failure is printed and rethrown to the caller. A missing MD5 algorithm is
            // only printed, and because getInstance fails before the seek, the buffer comes back
            // without any bytes read.
            e.printStackTrace();
            throw e;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return chunkBuffer;
    }

    /**
     * Returns the EXIF DateTime tag as epoch milliseconds. It returns 0 when the path is null, the
     * tag is missing, the file can't be read, or the text doesn't match "yyyy:MM:dd HH:mm:ss". The
     * tag carries no zone, so SimpleDateFormat reads it in the device's default time zone.
     * Locale.US keeps the parsing independent of the user's locale.
     */
    public final long getExifTime(String path) {
        if (path == null) {
            return 0L;
        }
        try {
            String attribute = new ExifInterface(path).getAttribute("DateTime");
            if (attribute == null) {
                return 0L;
            }
            Date parse = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(attribute);
            if (parse == null) {
                return 0L;
            }
            return parse.getTime();
        } catch (IOException | ParseException e) {
            return 0L;
        }
    }

    /**
     * Resolves a display name for uri in stages. A file URI uses the last name of its path, and
     * other URIs query the _display_name column. If that gives nothing, the last path segment is
     * used; it is turned into a file name when it is itself a file: URI, or given an extension
     * from the _data column when a content URI's segment has none. An empty result returns
     * fallback. A null uri also reaches fallback, because the null check throws inside the try and
     * is caught.
     */
    public final String resolveFileName(Context context, Uri uri, String fallback) {
        String name;
        if (Intrinsics.areEqual("file", uri == null ? null : uri.getScheme())) {
            name = new File(uri.getPath()).getName();
        } else {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[1];
            Cursor cursor = null;
            projection[0] = "_display_name";
            try {
                Intrinsics.checkNotNull(uri);
                cursor = resolver.query(uri, projection, null, null, null);
                if (cursor != null) {
                    // Only the first row is read. The column index is checked because a provider
                    // may not offer _display_name, and in that case the name stays null.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex("_display_name");
                    name = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                } else {
                    name = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                name = null;
            } finally {
                // The cursor is closed on every path out of the try, including a failed query.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri == null ? null : uri.getLastPathSegment();
            if (name != null) {
                // Matching is case-sensitive, so only a lower-case "file:" prefix is converted. A
                // malformed URI leaves the segment unchanged.
                if (StringsKt.startsWith(name, "file:", false)) {
                    try {
                        name = new File(new URI(name)).getName();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else if (TextUtils.isEmpty(getExtension(new File(name))) && Intrinsics.areEqual("content", uri == null ? null : uri.getScheme())) {
                    // Example: a content URI whose last segment is "1234", with a _data column
                    // holding a path that ends in "photo.jpg", yields "1234.jpg". A missing _data
                    // column throws from getColumnIndexOrThrow and is only printed, leaving the
                    // name without an extension.
                    String dataPath = null;
                    try {
                        Cursor query = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                        if (query != null) {
                            int columnIndexOrThrow = query.getColumnIndexOrThrow("_data");
                            query.moveToFirst();
                            String string = query.getString(columnIndexOrThrow);
                            query.close();
                            dataPath = string;
                        } else {
                            dataPath = uri.getPath();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (dataPath != null) {
                        name = Intrinsics.stringPlus(name, getExtension(new File(dataPath)));
                    }
                }
            }
        }
        return TextUtils.isEmpty(name) ? fallback : name;
    }

    /**
     * Looks up the icon by the MIME type that getMimeType returns. A name with no known extension
     * becomes application/octet-stream, which has no entry, so it gets the uncategorized icon. Any
     * type missing from mimeIcons gets the same icon.
     */
    public final int getIconRes(String fileName) {
        String mimeType = getMimeType(fileName);
        SimpleArrayMap<String, Integer> map = mimeIcons;
        Intrinsics.checkNotNull(map);
        Integer icon = map.getOrDefault(mimeType, null);
        return icon != null ? icon.intValue() : R.drawable.ic_uncategorized_item;
    }

    /**
     * Builds baseDir/gallery on the first call and keeps it in the static field, so a later change
     * to baseDir does not move it. The folder is created when missing, and an IOException is
     * thrown if mkdirs fails.
     */
    public final File getGalleryDir() throws IOException {
        if (galleryDir == null) {
            galleryDir = new File(baseDir, "gallery");
        }
        File file = galleryDir;
        Intrinsics.checkNotNull(file);
        if (!file.exists()) {
            File file2 = galleryDir;
            Intrinsics.checkNotNull(file2);
            if (!file2.mkdirs()) {
                throw new IOException("Cannot create gallery folder");
            }
        }
        return galleryDir;
    }

    public final String getMimeType(String fileName) {
        String mimeType = "application/octet-stream";
        // Searches backwards from the last character, so only the text after the final dot counts.
        // Example: "Report.Final.PDF" gives "pdf" after lower-casing. A name without a dot, an
        // extension MimeTypeMap does not know, and an empty mapping all leave
        // application/octet-stream.
        int dotIndex = StringsKt.lastIndexOf(fileName, ".", StringsKt.getLastIndex(fileName), false);
        if (dotIndex != -1) {
            String substring = fileName.substring(dotIndex + 1);
            String lowerCase = substring.toLowerCase();
            String mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerCase);
            if (mimeTypeFromExtension != null) {
                boolean isEmpty = true;
                if (!(mimeTypeFromExtension.length() == 0)) {
                    isEmpty = false;
                }
                if (!isEmpty) {
                    mimeType = mimeTypeFromExtension;
                }
            }
        }
        return mimeType;
    }

    /**
     * Same caching and creation rules as getGalleryDir, applied to baseDir/public.
     */
    public final File getPublicDir() throws IOException {
        if (publicDir == null) {
            publicDir = new File(baseDir, "public");
        }
        File file = publicDir;
        Intrinsics.checkNotNull(file);
        if (!file.exists()) {
            File file2 = publicDir;
            Intrinsics.checkNotNull(file2);
            if (!file2.mkdirs()) {
                throw new IOException("Cannot create public folder");
            }
        }
        return publicDir;
    }

    /**
     * Same caching and creation rules as getGalleryDir, applied to baseDir/upload.
     */
    public final File getUploadDir() throws IOException {
        if (uploadDir == null) {
            uploadDir = new File(baseDir, "upload");
        }
        File file = uploadDir;
        Intrinsics.checkNotNull(file);
        if (!file.exists()) {
            File file2 = uploadDir;
            Intrinsics.checkNotNull(file2);
            if (!file2.mkdirs()) {
                throw new IOException("Cannot create upload folder");
            }
        }
        return uploadDir;
    }

    /**
     * Combines the unit index of getSizeUnit with the scaling of scaleSize in one string.
     * Examples: 1536 gives "1.5 kB", 1023 gives "1,023 B", and 3145728 gives "3 MB". The pattern
     * "#,##0.#" groups thousands with the default locale's symbols and keeps at most one decimal,
     * rounded half-even.
     */
    public final String formatSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "kB", "MB", "GB", "TB", "PB", "EB"};
        double value = size;
        int unitIndex = (int) (Math.log10(value) / Math.log10(1024.0d));
        return new DecimalFormat("#,##0.#").format(value / Math.pow(1024.0d, unitIndex)) + ' ' + units[unitIndex];
    }

    /**
     * Holds the bytes of one range read by readChunk. When readChunk skips the data, the 4096-byte
     * default stays in place unfilled.
     */
    public static final class ChunkBuffer {
        public byte[] data = new byte[4096];
    }
}
