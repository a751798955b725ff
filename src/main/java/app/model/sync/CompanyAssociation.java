/*
 * Reads a company link record from a JSON object into three public fields that callers read
 * through getters. fromJson matches exact, case-sensitive keys and leaves any field whose key is
 * absent at null.
 */
package app.model.sync;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import json.JsonModel;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class CompanyAssociation implements JsonModel {
    public static final Companion Companion = new Companion(null);
    public Integer associationType;
    public String companyId;
    public String companyName;

    public final Integer getAssociationType() {
        return this.associationType;
    }

    public final String getCompanyId() {
        return this.companyId;
    }

    public final String getCompanyName() {
        return this.companyName;
    }

    public void fromJson(JsonParser parser) throws IOException {
        Intrinsics.checkNotNullParameter(parser, "parser");
        // Expects the parser to sit on the object's START_OBJECT. Each pass reads a key and steps
        // onto its value. The loop stops at the matching END_OBJECT, so an empty object sets
        // nothing.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if (Intrinsics.areEqual("CompanyId", fieldName)) {
                // getValueAsString gives null for a JSON null and the digits of a number, so a
                // numeric id is kept as text.
                this.companyId = parser.getValueAsString();
            } else if (Intrinsics.areEqual("CompanyName", fieldName)) {
                this.companyName = parser.getValueAsString();
            } else if (Intrinsics.areEqual("AssociationType", fieldName)) {
                // A JSON null leaves the type null.
                this.associationType = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : Integer.valueOf(parser.getIntValue());
            } else {
                // Skipping the nested content of unknown keys keeps the loop on this object's own
                // keys.
                parser.skipChildren();
            }
        }
    }

    @Override
    public void toJson(JsonGenerator generator) throws IOException {
        Intrinsics.checkNotNullParameter(generator, "generator");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
