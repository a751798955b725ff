package app.model.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;

import java.io.StringWriter;

public class WireModelTest {
    private final JsonFactory factory = new JsonFactory();

    @Test
    public void fileEntryIsWrittenAndReadBack() throws Exception {
        FileEntry entry = new FileEntry();
        entry.setShareId("s1");
        entry.setInternalName("i1");
        entry.setParentId("p1");
        entry.setPublicName("Report.PDF");
        entry.setFileSize(1234);
        entry.setTick(7);
        entry.setLastWriteTime(1700000000123L);
        entry.setAttributes(32);
        entry.setFile(true);

        StringWriter json = new StringWriter();
        try (JsonGenerator generator = factory.createGenerator(json)) {
            entry.toJson(generator);
        }
        FileEntry read = new FileEntry();
        JsonParser parser = factory.createParser(json.toString());
        parser.nextToken();
        read.fromJson(parser);

        assertEquals("i1", read.getInternalName());
        assertEquals("p1", read.getParentId());
        assertEquals(1234, read.getFileSize());
        assertEquals(7, read.getTick());
        assertEquals(1700000000123L, read.getLastWriteTime());
        assertTrue(read.isFile());
        assertEquals("pdf", read.getFileTypeSuffix());
        assertEquals(1700000000000L, read.convertTimes("2023-11-14T22:13:20"));
    }

    @Test
    public void shareDataKeepsReadingAfterTheUser() throws Exception {
        String json = "{\"Data\":{\"User\":{\"FirstName\":\"Ann\",\"PrimaryCompany\":{\"Name\":\"Acme\"}},"
                + "\"ManagedShares\":[{\"ShareId\":\"s1\",\"ShareName\":\"Team\",\"ShareAcl\":{\"AclToken\":\"t\"}},null],"
                + "\"Cookie\":\"c\",\"FilecacheUrls\":[\"https://fc.example\"]}}";
        JsonParser parser = factory.createParser(json);
        parser.nextToken();
        ShareData data = new ShareData();
        data.fromJson(parser);

        assertEquals(1, data.getManagedShares().size());
        assertEquals("s1", data.getManagedShares().get(0).getShareId());
        assertEquals("c", data.getCookie());
        assertEquals("https://fc.example", data.getFilecacheUrls().get(0));
    }
}
