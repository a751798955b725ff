/*
 * Reads a journal response whose meaning depends on the operation value given at construction.
 * fromJson resets the result, picks a default code from operation, and only accepts a
 * ClientJournalEvent when operation is 201 or position Data when it is 400. It then checks the
 * body's Code before keeping an INVALID_POSITION result. Writing is not supported.
 */
package app.journal;

import kotlin.jvm.internal.Intrinsics;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import json.JsonModel;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class JournalResponse implements JsonModel {
    /**
     * Values this class assigns to responseCode itself. They are not copied from the body's Code.
     */
    public static final int DONE = 2;
    public static final int FILE_FAILED = 3;
    public static final int INVALID_POSITION = 1;
    public static final int SUCCESS = 0;
    public ClientJournalEvent fileJournalEvent;
    public PositionInfo invalidPositionData;
    /**
     * Fixed per instance. It decides the default result and which payload keys are parsed rather
     * than skipped.
     */
    public final int operation;
    public int responseCode;
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }
    }

    /**
     * Inner class holding the two positions from Data. A missing key leaves its value at 0.
     */
    public final class PositionInfo implements JsonModel {
        public long currentPosition;
        public long expectedLength;
        public final String currentPositionKey = "CurrentPosition";
        public final String expectedLengthKey = "ExpectedLength";

        @Override
        public void toJson(JsonGenerator generator) throws IOException {
            Intrinsics.checkNotNullParameter(generator, "generator");
            throw new UnsupportedOperationException();
        }

        public void fromJson(JsonParser parser) throws IOException {
            Intrinsics.checkNotNullParameter(parser, "parser");
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = parser.getCurrentName();
                parser.nextToken();
                if (Intrinsics.areEqual(this.currentPositionKey, fieldName)) {
                    this.currentPosition = parser.getLongValue();
                } else if (Intrinsics.areEqual(this.expectedLengthKey, fieldName)) {
                    this.expectedLength = parser.getLongValue();
                } else {
                    parser.skipChildren();
                }
            }
        }

        public final long getCurrentPosition() {
            return this.currentPosition;
        }

        public final long getExpectedLength() {
            return this.expectedLength;
        }
    }

    /**
     * Stores operation, which later selects how fromJson reads the body.
     */
    public JournalResponse(int operation) {
        this.operation = operation;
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

    public final PositionInfo getInvalidPositionData() {
        return this.invalidPositionData;
    }

    public final ClientJournalEvent getFileJournalEvent() {
        return this.fileJournalEvent;
    }

    public final void setInvalidPositionData(PositionInfo positionInfo) {
        this.invalidPositionData = positionInfo;
    }

    public final void setFileJournalEvent(ClientJournalEvent clientJournalEvent) {
        this.fileJournalEvent = clientJournalEvent;
    }

    /**
     * Starts on the body's opening token and ends on its closing brace.
     */
    public void fromJson(JsonParser parser) throws IOException {
        Intrinsics.checkNotNullParameter(parser, "parser");
        // Clears earlier results so a reused instance does not keep a payload from a previous
        // parse.
        this.fileJournalEvent = null;
        this.invalidPositionData = null;
        // Holds the body's Code apart from this.responseCode. It stays 0 if Code is absent.
        int responseCode = 0;
        // For example, operation 202 gives SUCCESS and nothing below changes it, because both
        // payload keys are skipped for 202. Any other operation starts as FILE_FAILED.
        this.responseCode = this.operation == 202 ? SUCCESS : FILE_FAILED;
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if (Intrinsics.areEqual("Code", fieldName)) {
                responseCode = parser.getIntValue();
            } else if (Intrinsics.areEqual("Message", fieldName)) {
                // Reads the message as text and then discards it.
                parser.getText();
            } else if (Intrinsics.areEqual("ClientJournalEvent", fieldName) && this.operation == 201) {
                this.fileJournalEvent = new ClientJournalEvent();
                ClientJournalEvent clientJournalEvent = this.fileJournalEvent;
                Intrinsics.checkNotNull(clientJournalEvent);
                clientJournalEvent.fromJson(parser);
                this.responseCode = DONE;
            } else if (!Intrinsics.areEqual("Data", fieldName)) {
                parser.skipChildren();
            } else if (this.operation == 400) {
                this.invalidPositionData = new PositionInfo();
                PositionInfo positionInfo = this.invalidPositionData;
                Intrinsics.checkNotNull(positionInfo);
                positionInfo.fromJson(parser);
                this.responseCode = INVALID_POSITION;
            } else {
                parser.skipChildren();
            }
        }
        // INVALID_POSITION stands only when the body's Code is 16. For example, operation 400 with
        // Data and Code 16 keeps the positions, while Code 3 or a missing Code gives FILE_FAILED
        // with no position data.
        if (this.responseCode == INVALID_POSITION && responseCode != 16) {
            this.responseCode = FILE_FAILED;
            this.invalidPositionData = null;
        }
    }
}
