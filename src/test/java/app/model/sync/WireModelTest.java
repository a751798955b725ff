/*
 * Round-trips the sync wire models through Jackson's streaming API. Each test places the parser on
 * the opening token and hands it to a model's fromJson. It then checks the fields read, that
 * unread fields and nested objects are skipped, and that reading goes on past them.
 */
package app.model.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import org.junit.Test;

import java.io.StringWriter;

import app.journal.JournalResponse;
import user.json.User;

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
        // fromJson is handed the parser already on the START_OBJECT token, as in every test here.
        parser.nextToken();
        read.fromJson(parser);

        assertEquals("i1", read.getInternalName());
        assertEquals("p1", read.getParentId());
        assertEquals(1234, read.getFileSize());
        assertEquals(7, read.getTick());
        assertEquals(1700000000123L, read.getLastWriteTime());
        assertTrue(read.isFile());
        // The suffix is taken from the public name Report.PDF and lower-cased. 1700000000000 is
        // the epoch millisecond count of 2023-11-14T22:13:20 read as UTC.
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

        // The null entry in ManagedShares is dropped, which leaves one share. Cookie and
        // FilecacheUrls come after the nested User and ShareAcl objects, so they are read only if
        // those objects are consumed to their ends.
        assertEquals(1, data.getManagedShares().size());
        assertEquals("s1", data.getManagedShares().get(0).getShareId());
        assertEquals("c", data.getCookie());
        assertEquals("https://fc.example", data.getFilecacheUrls().get(0));
    }

    /**
     * The timeout fails the test if skipping unread fields such as Meta never ends, rather than
     * letting the run hang.
     */
    @Test(timeout = 10000)
    public void repliesSkipWhatTheyDoNotReadAndKeepNullsNull() throws Exception {
        JsonParser parser = factory.createParser("{\"Meta\":{\"Page\":1},\"Data\":{\"Cookie\":\"c\",\"SharingCompanies\":"
                + "[{\"CompanyId\":null,\"CompanyName\":null,\"AssociationType\":null}]}}");
        parser.nextToken();
        ShareData data = new ShareData();
        data.fromJson(parser);
        assertEquals("c", data.getCookie());
        CompanyAssociation company = data.getSharingCompanies().get(0);
        // JSON nulls are expected to stay null in a company association.
        assertNull(company.getCompanyId());
        assertNull(company.getCompanyName());
        assertNull(company.getAssociationType());

        parser = factory.createParser("{\"Data\":null,\"Code\":0}");
        parser.nextToken();
        new ShareData().fromJson(parser);
        // With Data null, fromJson still consumes the whole top object, so the parser has no token
        // left.
        assertNull(parser.nextToken());

        parser = factory.createParser("{\"Meta\":{\"Page\":1},\"Data\":{\"FirstName\":null,\"PrimaryCompany\":"
                + "{\"Name\":\"Acme\",\"Id\":\"c1\"},\"Title\":\"CTO\"}}");
        parser.nextToken();
        User user = new User();
        user.fromJson(parser);
        // A null FirstName becomes an empty string for a user, unlike the company fields above.
        // The unread Id inside PrimaryCompany is skipped, so Title is still reached.
        assertEquals("", user.getFirstName());
        assertEquals("Acme", user.getPrimaryCompany().name);
        assertEquals("CTO", user.getTitle());
        parser = factory.createParser("{\"Data\":{\"PrimaryCompany\":null,\"Title\":\"CTO\"}}");
        parser.nextToken();
        user = new User();
        user.fromJson(parser);
        // A null PrimaryCompany is passed over, and the field after it is still read.
        assertEquals("CTO", user.getTitle());

        parser = factory.createParser("{\"Data\":{\"Id\":1},\"ClientJournalEvent\":{\"TransmitId\":\"t\"},\"Code\":0}");
        parser.nextToken();
        JournalResponse reply = new JournalResponse(201);
        reply.fromJson(parser);
        // The reply is constructed with 201 and is expected to report DONE after reading Code 0
        // next to the Data and ClientJournalEvent objects.
        assertEquals(JournalResponse.DONE, reply.getResponseCode());
    }
}
