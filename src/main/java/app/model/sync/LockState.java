/*
 * Parses the lock object nested in a file entry into a flag and the name of the lock holder.
 * fromJson reads the IsLocked and LockedBy keys, skips any others, and empties lockedBy when the
 * flag ends up false. As a result FileEntry sees a name only for a locked file.
 */
package app.model.sync;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import json.JsonModel;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class LockState implements JsonModel {
    public static final Companion Companion = new Companion(null);
    public boolean locked;
    /**
     * Starts as "", and setLockedBy rejects null, so a fresh instance returns "" rather than null.
     */
    public String lockedBy = "";

    public void fromJson(JsonParser parser) throws IOException {
        Intrinsics.checkNotNullParameter(parser, "parser");
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            // Keys can come in any order. The reset after the loop therefore sees the final
            // IsLocked value.
            if (Intrinsics.areEqual("IsLocked", fieldName)) {
                locked = parser.getBooleanValue();
            } else if (Intrinsics.areEqual("LockedBy", fieldName)) {
                String textValue = parser.getText();
                Intrinsics.checkNotNullExpressionValue(textValue, "parser.text");
                lockedBy = textValue;
            } else {
                parser.skipChildren();
            }
        }
        // The lock owner only matters while the file is locked
        if (!locked) {
            lockedBy = "";
        }
    }

    public final String getLockedBy() {
        return this.lockedBy;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setLockedBy(String lockedBy) {
        Intrinsics.checkNotNullParameter(lockedBy, "<set-?>");
        this.lockedBy = lockedBy;
    }

    @Override
    public void toJson(JsonGenerator generator) throws IOException {
        Intrinsics.checkNotNullParameter(generator, "generator");
        throw new UnsupportedOperationException();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
