/*
 * Reads a link response: fromJson walks the top-level object, descends into its Data object and
 * keeps the FullLink text, skipping other top-level values. The model cannot be written back.
 */
package user.json;

import kotlin.jvm.internal.Intrinsics;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import kotlin.jvm.internal.DefaultConstructorMarker;
import json.JsonModel;

import java.io.IOException;

public final class LinkResponse implements JsonModel {

    public static final Companion Companion;

    public boolean response;
    public String fullLink;

    public final boolean getResponse() {
        return response;
    }

    public final void setResponse(boolean value) {
        response = value;
    }

    public final String getFullLink() {
        return fullLink;
    }

    public final void setFullLink(String str) {
        fullLink = str;
    }

    @Override
    public void toJson(JsonGenerator generator) throws IOException {
        Intrinsics.checkNotNullParameter(generator, "generator");
        // Serializing always fails with UnsupportedOperationException, so this model is read-only.
        throw new UnsupportedOperationException();
    }

    /**
     * Expects the parser on the response's START_OBJECT; each pass reads a field name, then steps
     * to its value before acting on it.
     */
    public void fromJson(JsonParser parser) throws IOException {
        Intrinsics.checkNotNullParameter(parser, "parser");

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            parser.nextToken();
            if (Intrinsics.areEqual("Data", name)) {

                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    name = parser.getCurrentName();
                    parser.nextToken();
                    if (Intrinsics.areEqual("FullLink", name)) {
                        fullLink = parser.getText();
                    }
                }
            } else {
                // For an object or array value this jumps to its closing token, so the next
                // nextToken lands on the following field; for a scalar it does nothing.
                parser.skipChildren();
            }
        }
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
        }
    }

    static {
        // The companion singleton is created once, when the class loads.
        Companion = new Companion(null);
    }

}
