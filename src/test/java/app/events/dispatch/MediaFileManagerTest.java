/*
 * Checks MediaFileManager's pure helpers: MIME type, icon and extension lookup by the last dot,
 * size formatting in 1024-based units, and copying a stream while hashing it.
 */
package app.events.dispatch;

import com.fenrilix.clouddrive.AppTestCase;

import static org.junit.Assert.assertEquals;

import com.fenrilix.procloud.R;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

public class MediaFileManagerTest extends AppTestCase {
    private final MediaFileManager files = MediaFileManager.instance;

    @Test
    public void mimeTypeAndIconFollowTheLastExtension() {
        // Only the last extension counts and its case is ignored, so "holiday.2023.JPG" is read as
        // JPG. A name with no dot falls back to octet-stream.
        assertEquals("image/jpeg", files.getMimeType("holiday.2023.JPG"));
        assertEquals("application/octet-stream", files.getMimeType("README"));
        assertEquals(R.drawable.ic_photo_item, files.getIconRes("a.png"));
        assertEquals(R.drawable.ic_pdf_item, files.getIconRes("a.pdf"));
        assertEquals(R.drawable.ic_uncategorized_item, files.getIconRes("a.unknownext"));
        // The result keeps the dot and holds only the text after the last dot.
        assertEquals(".gz", files.getExtension(new File("a.tar.gz")));
    }

    @Test
    public void sizesUseBinaryUnits() {
        assertEquals("0 B", files.formatSize(0));
        // 1536 / 1024 = 1.5. The comma is replaced because the decimal separator follows the
        // default locale.
        assertEquals("1.5 kB", files.formatSize(1536).replace(',', '.'));
        assertEquals("1 MB", files.formatSize(1048576));
        assertEquals("kB", files.getSizeUnit(1536));
        assertEquals(1.5, files.scaleSize(1536), 1e-9);
    }

    @Test
    public void copyReturnsTheDashedUpperCaseMd5OfWhatItWrote() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String md5 = files.copyAndHash(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)), out);
        // This is the MD5 of "abc" as upper-case hex bytes joined by dashes, and the bytes copied
        // must also come out unchanged.
        assertEquals("90-01-50-98-3C-D2-4F-B0-D6-96-3F-7D-28-E1-7F-72", md5);
        assertEquals("abc", out.toString("UTF-8"));
    }
}
