/*
 * Reads a share access-control record from JSON into public fields with getters and setters. The
 * record is only read, never written: toJson throws UnsupportedOperationException. fromJson
 * matches exact keys and leaves absent ones at their defaults, null for the strings and 0 for the
 * ints.
 */
package app.model.sync;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import json.JsonModel;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class ShareAcl implements JsonModel {
    public static final Companion Companion = new Companion(null);
    public String aclToken;
    public int aclType;
    public String byUserId;
    public int fileShareRights;
    public String shareId;
    public int shareShareRights;

    public void fromJson(JsonParser parser) throws IOException {
        Intrinsics.checkNotNullParameter(parser, "parser");
        // Requires the current token to be the object's START_OBJECT; ShareInfo calls this right
        // after stepping onto that token. The loop stops on the matching END_OBJECT, so the caller
        // resumes at its next key.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            if (Intrinsics.areEqual("ShareId", fieldName)) {
                this.shareId = parser.getText();
            } else if (Intrinsics.areEqual("AclType", fieldName)) {
                // The three int fields need numeric tokens, because getIntValue throws on anything
                // else, including a JSON null.
                this.aclType = parser.getIntValue();
            } else if (Intrinsics.areEqual("ShareShareRights", fieldName)) {
                this.shareShareRights = parser.getIntValue();
            } else if (Intrinsics.areEqual("FileShareRights", fieldName)) {
                this.fileShareRights = parser.getIntValue();
            } else if (Intrinsics.areEqual("AclToken", fieldName)) {
                this.aclToken = parser.getText();
            } else if (Intrinsics.areEqual(this.byUserIdKey, fieldName)) {
                this.byUserId = parser.getText();
            } else {
                // Skips the nested objects or arrays of unknown keys so the loop stays on this
                // object.
                parser.skipChildren();
            }
        }
    }

    public final String getAclToken() {
        return this.aclToken;
    }

    public final int getAclType() {
        return this.aclType;
    }

    public final String getByUserId() {
        return this.byUserId;
    }

    public final int getFileShareRights() {
        return this.fileShareRights;
    }

    public final String getShareId() {
        return this.shareId;
    }

    public final int getShareShareRights() {
        return this.shareShareRights;
    }

    @Override
    public void toJson(JsonGenerator generator) {
        Intrinsics.checkNotNullParameter(generator, "generator");
        throw new UnsupportedOperationException();
    }

    public final void setAclToken(String aclToken) {
        this.aclToken = aclToken;
    }

    public final void setAclType(int aclType) {
        this.aclType = aclType;
    }

    public final void setByUserId(String byUserId) {
        this.byUserId = byUserId;
    }

    public final void setFileShareRights(int fileShareRights) {
        this.fileShareRights = fileShareRights;
    }

    public final void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public final void setShareShareRights(int shareShareRights) {
        this.shareShareRights = shareShareRights;
    }

    // JSON key of the user id field
    public final String byUserIdKey = "ByUserId";

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
