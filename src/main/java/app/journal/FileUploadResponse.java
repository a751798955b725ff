/*
 * Reads an upload response of the form {Code, Data: {TransmitId, Url, ClientJournalEvent}} into a
 * response code and an UploadData holder that may embed a ClientJournalEvent. Parsing runs
 * top-down: fromJson reads Code, builds UploadData for Data, and UploadData in turn hands its
 * parser to ClientJournalEvent.fromJson. Writing is not supported in either class, so instances
 * only come from parsing or setters. The convenience getters walk through data and the nested
 * event and return null at the first missing link.
 */
package app.journal;

import kotlin.jvm.internal.Intrinsics;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import json.JsonModel;
import app.model.sync.FileEntry;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FileUploadResponse implements JsonModel {
    /**
     * Possible values of responseCode, compared against the integer read from Code.
     */
    public static final int ALREADY_EXIST = 7;
    public static final int CONFLICT = 2;
    public static final int DENIED_ACCESS = 0;
    public static final int DUPLICATE = 3;
    public static final int ENTITY_NOT_FOUND = 10;
    public static final int FAILED_TALKING_TO_SERVER = 8;
    public static final int FILE_LOCKED = 15;
    public static final int IGNORE_DELETE = 9;
    public static final int ILLEGAL_CHARACTERS = 12;
    public static final int INSUFFICIENT_DATA = 6;
    public static final int JOURNAL_ALREADY_EXISTS = 14;
    public static final int NOT_YET_IMPLEMENTED = 5;
    public static final int NO_REQUEST = 4;
    public static final int PARENT_NOT_FOUND = 13;
    public static final int STORAGE_LIMIT_EXCEEDED = 11;
    public static final int SUCCESS = 1;
    public UploadData data;
    /**
     * Stays 0 when Code is absent, which equals DENIED_ACCESS rather than SUCCESS.
     */
    public int responseCode;
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }
    }

    /**
     * An inner class, so each instance is tied to an enclosing FileUploadResponse. fromJson below
     * creates it from inside that response.
     */
    public final class UploadData implements JsonModel {
        public ClientJournalEvent fileJournalEvent;
        public String transmitId;
        public String uploadUrl;
        /**
         * Keys are kept as instance fields and matched against field names in fromJson.
         */
        public final String transmitIdKey = "TransmitId";
        public final String uploadUrlKey = "Url";
        public final String fileJournalEventKey = "ClientJournalEvent";

        @Override
        public void toJson(JsonGenerator generator) throws IOException {
            Intrinsics.checkNotNullParameter(generator, "generator");
            // Serialising throws, so this type can only be read.
            throw new UnsupportedOperationException();
        }

        /**
         * Same loop as the outer fromJson: it starts on the Data object's opening token and ends
         * on its closing brace.
         */
        public void fromJson(JsonParser parser) throws IOException {
            Intrinsics.checkNotNullParameter(parser, "parser");
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();
                if (Intrinsics.areEqual(this.transmitIdKey, fieldName)) {
                    // A JSON null becomes a Java null, rather than having its token text read as
                    // the value.
                    String value = null;
                    if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        value = parser.getText();
                    }
                    this.transmitId = value;
                } else if (Intrinsics.areEqual(this.uploadUrlKey, fieldName)) {
                    String value = null;
                    if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        value = parser.getText();
                    }
                    this.uploadUrl = value;
                } else if (Intrinsics.areEqual(this.fileJournalEventKey, fieldName)) {
                    // Only a non-null value builds a fresh ClientJournalEvent. A null value leaves
                    // the earlier one in place.
                    if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                        this.fileJournalEvent = new ClientJournalEvent();
                        ClientJournalEvent clientJournalEvent = this.fileJournalEvent;
                        Intrinsics.checkNotNull(clientJournalEvent);
                        clientJournalEvent.fromJson(parser);
                    }
                } else {
                    parser.skipChildren();
                }
            }
        }

        public final ClientJournalEvent getFileJournalEvent() {
            return this.fileJournalEvent;
        }

        public final String getTransmitId() {
            return this.transmitId;
        }

        public final String getUploadUrl() {
            return this.uploadUrl;
        }

        public final void setFileJournalEvent(ClientJournalEvent clientJournalEvent) {
            this.fileJournalEvent = clientJournalEvent;
        }

        public final void setTransmitId(String transmitId) {
            this.transmitId = transmitId;
        }

        public final void setUploadUrl(String uploadUrl) {
            this.uploadUrl = uploadUrl;
        }
    }

    @Override
    public void toJson(JsonGenerator generator) throws IOException {
        Intrinsics.checkNotNullParameter(generator, "generator");
        // Serialising throws, so this type can only be read.
        throw new UnsupportedOperationException();
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final UploadData getData() {
        return this.data;
    }

    public final void setData(UploadData uploadData) {
        this.data = uploadData;
    }

    /**
     * Null if Data was absent or carried no ClientJournalEvent. Otherwise returns the file inside
     * that event.
     */
    public final FileEntry getVirtualFile() {
        UploadData uploadData = this.data;
        return (uploadData == null || uploadData.getFileJournalEvent() == null) ? null : uploadData.getFileJournalEvent().getVirtualFile();
    }

    public final String getUploadUrl() {
        UploadData uploadData = this.data;
        if (uploadData == null) {
            return null;
        }
        return uploadData.getUploadUrl();
    }

    /**
     * Returns the TransmitId of the nested journal event, not UploadData's own transmitId field.
     * It is null when either object is missing.
     */
    public final String getTransmitId() {
        UploadData uploadData = this.data;
        return (uploadData == null || uploadData.getFileJournalEvent() == null) ? null : uploadData.getFileJournalEvent().getTransmitId();
    }

    /**
     * Expects the parser on the response's opening token. Unknown keys are skipped with their
     * whole value.
     */
    public void fromJson(JsonParser parser) throws IOException {
        Intrinsics.checkNotNullParameter(parser, "parser");
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if (Intrinsics.areEqual("Code", fieldName)) {
                this.responseCode = parser.getIntValue();
            } else if (Intrinsics.areEqual("Data", fieldName)) {
                // A null Data leaves data unset, so the getters above return null.
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    this.data = new UploadData();
                    UploadData uploadData = this.data;
                    Intrinsics.checkNotNull(uploadData);
                    uploadData.fromJson(parser);
                }
            } else {
                parser.skipChildren();
            }
        }
    }
}
