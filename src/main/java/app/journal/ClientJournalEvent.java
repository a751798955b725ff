/*
 * Holds one client journal event (a numeric event type, a transmit id, a device id and the file it
 * concerns) and converts it to and from a flat JSON object keyed TransmitId,
 * ClientJournalEventType, DeviceId and RfVirtualFile. The nested FileEntry is written and read
 * through its own toJson and fromJson on the same generator or parser. FileUploadResponse and
 * JournalResponse hand their parser to this class when they reach a ClientJournalEvent key.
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

public final class ClientJournalEvent implements JsonModel {
    /**
     * Codes for clientJournalEventType; they go to and come from JSON as plain integers, so
     * changing a value changes what is written and how stored input is read.
     */
    public static final int CATCHUP = 5;
    public static final int CONFLICT_NEW_VERSION = 7;
    public static final int CREATE = 0;
    public static final int DELETE = 1;
    public static final int DUPLICATE = 6;
    public static final int FILE_ATTRIBUTES = 4;
    public static final int FILE_NOT_PRESENT = 8;
    public static final int IGNORE_DELETE = 9;
    public static final int LOCK = 13;
    public static final int RECOVER = 11;
    public static final int RENAME = 2;
    public static final int RENAME_CONFLICT = 10;
    public static final int RESTORE = 12;
    public static final int UNLOCK = 14;
    public static final int UPDATE = 3;
    public static final Companion Companion = new Companion(null);
    public int clientJournalEventType;
    public String deviceId;
    public String transmitId;
    public FileEntry virtualFile;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }
    }

    @Override
    public void toJson(JsonGenerator generator) throws IOException {
        Intrinsics.checkNotNullParameter(generator, "generator");
        generator.writeStartObject();
        generator.writeStringField("TransmitId", this.transmitId);
        generator.writeNumberField("ClientJournalEventType", this.clientJournalEventType);
        generator.writeStringField("DeviceId", this.deviceId);
        // The RfVirtualFile key is written before the null check below, so a null virtualFile
        // fails with the object already partly written.
        generator.writeFieldName("RfVirtualFile");
        FileEntry fileEntry = this.virtualFile;
        Intrinsics.checkNotNull(fileEntry);
        fileEntry.toJson(generator);
        generator.writeEndObject();
    }

    public final String getTransmitId() {
        return this.transmitId;
    }

    public final int getClientEventJournalType() {
        return this.clientJournalEventType;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final FileEntry getVirtualFile() {
        return this.virtualFile;
    }

    public final void setTransmitId(String transmitId) {
        this.transmitId = transmitId;
    }

    public final void setClientJournalEventType(int i) {
        this.clientJournalEventType = i;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setVirtualFile(FileEntry fileEntry) {
        this.virtualFile = fileEntry;
    }

    /**
     * Expects the parser to sit on the object's opening token. Each pass moves to a field name and
     * then to its value, and the loop stops on the matching closing brace. Keys missing from the
     * input leave their fields unchanged.
     */
    public void fromJson(JsonParser parser) throws IOException {
        Intrinsics.checkNotNullParameter(parser, "parser");
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            // Moves onto the value, so the reads below see the value and not the field name.
            parser.nextToken();
            if (Intrinsics.areEqual("TransmitId", fieldName)) {
                this.transmitId = parser.getText();
            } else if (Intrinsics.areEqual("ClientJournalEventType", fieldName)) {
                this.clientJournalEventType = parser.getIntValue();
            } else if (Intrinsics.areEqual("DeviceId", fieldName)) {
                this.deviceId = parser.getText();
            } else if (Intrinsics.areEqual("RfVirtualFile", fieldName)) {
                // A JSON null keeps the current virtualFile instead of building an empty
                // FileEntry.
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    this.virtualFile = new FileEntry();
                    FileEntry fileEntry = this.virtualFile;
                    Intrinsics.checkNotNull(fileEntry);
                    fileEntry.fromJson(parser);
                }
            } else {
                // An unknown object or array value is skipped as a whole, so its inner keys are
                // never read as keys of this object.
                parser.skipChildren();
            }
        }
    }
}
