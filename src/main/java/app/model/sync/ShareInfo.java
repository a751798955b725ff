/*
 * Reads a share description from JSON, including an optional nested ShareAcl that
 * ShareAcl.fromJson parses from the same parser. fromJson steps through the object's keys, assigns
 * exact matches to public fields and skips the rest, and the result is exposed through getters and
 * setters. Only reading is supported, since toJson throws UnsupportedOperationException.
 * associationType is never read from JSON and changes only through setAssociationType.
 */
package app.model.sync;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import json.JsonModel;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class ShareInfo implements JsonModel {
    public static final Companion Companion = new Companion(null);
    public Integer associationType;
    public String companyId;
    public String companyName;
    public String fileshare;
    public long lastAppliedJournalTick;
    public boolean online;
    public String parentShareId;
    public ShareAcl shareAcl;
    public boolean shareChanged;
    public String shareId;
    public String shareName;
    public String sharePath;
    public int shareType;
    public int status;
    public String subShareInternalName;
    public String vshareId;
    public String vshareName;

    /**
     * Expects the parser on this object's START_OBJECT and returns with it on the matching
     * END_OBJECT. Keys absent from the JSON leave earlier values in place, so a reused instance
     * keeps them.
     */
    public void fromJson(JsonParser parser) throws IOException {
        Intrinsics.checkNotNullParameter(parser, "parser");
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();
            // Reset for every key and set only by the ParentShareId and InternalName branches, so
            // a true value never carries over from a previous key.
            boolean hasValue = false;
            if (Intrinsics.areEqual("VshareId", fieldName)) {
                this.vshareId = parser.getText();
            } else if (Intrinsics.areEqual("ShareId", fieldName)) {
                this.shareId = parser.getText();
            } else if (Intrinsics.areEqual("VshareName", fieldName)) {
                this.vshareName = parser.getText();
            } else if (Intrinsics.areEqual("ShareName", fieldName)) {
                this.shareName = parser.getText();
            } else if (Intrinsics.areEqual("LastApplyedJournalTick", fieldName)) {
                // The key must match "LastApplyedJournalTick" exactly. Any other spelling falls to
                // the skip branch and leaves the tick unchanged.
                this.lastAppliedJournalTick = parser.getLongValue();
            } else if (Intrinsics.areEqual("Status", fieldName)) {
                // Status and ShareType use getIntValue, which throws for non-numeric tokens such
                // as a JSON null.
                this.status = parser.getIntValue();
            } else if (Intrinsics.areEqual("ShareChanged", fieldName)) {
                this.shareChanged = parser.getBooleanValue();
            } else if (Intrinsics.areEqual("Fileshare", fieldName)) {
                this.fileshare = parser.getText();
            } else if (Intrinsics.areEqual("ShareAcl", fieldName)) {
                // A JSON null leaves shareAcl as it was, which is null on a fresh instance.
                // Otherwise a new ShareAcl replaces any earlier one and consumes the nested object
                // through its END_OBJECT, so the next pass lands on this object's following key.
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    this.shareAcl = new ShareAcl();
                    ShareAcl acl = this.shareAcl;
                    Intrinsics.checkNotNull(acl);
                    acl.fromJson(parser);
                }
            } else if (Intrinsics.areEqual("Online", fieldName)) {
                this.online = parser.getBooleanValue();
            } else if (Intrinsics.areEqual("SharePath", fieldName)) {
                this.sharePath = parser.getText();
            } else if (Intrinsics.areEqual("ShareType", fieldName)) {
                this.shareType = parser.getIntValue();
            } else if (Intrinsics.areEqual("CompanyId", fieldName)) {
                // CompanyId, CompanyName and the other plain text keys use getText, so a JSON null
                // is stored as the text "null", unlike the two keys below.
                this.companyId = parser.getText();
            } else if (Intrinsics.areEqual("CompanyName", fieldName)) {
                this.companyName = parser.getText();
            } else if (Intrinsics.areEqual("ParentShareId", fieldName)) {
                // Here a JSON null becomes a Java null and overwrites any earlier value; for any
                // other token its text is stored.
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    hasValue = true;
                }
                this.parentShareId = hasValue ? parser.getText() : null;
            } else if (Intrinsics.areEqual("InternalName", fieldName)) {
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                    hasValue = true;
                }
                this.subShareInternalName = hasValue ? parser.getText() : null;
            } else {
                // Unknown keys are skipped with their nested content so the loop stays aligned on
                // this object's keys.
                parser.skipChildren();
            }
        }
    }

    public final Integer getAssociationType() {
        return this.associationType;
    }

    public final String getCompanyId() {
        return this.companyId;
    }

    public final String getCompanyName() {
        return this.companyName;
    }

    public final String getFileshare() {
        return this.fileshare;
    }

    public final long getLastAppliedJournalTick() {
        return this.lastAppliedJournalTick;
    }

    public final boolean getOnline() {
        return this.online;
    }

    public final String getParentShareId() {
        return this.parentShareId;
    }

    public final ShareAcl getShareAcl() {
        return this.shareAcl;
    }

    public final boolean getShareChanged() {
        return this.shareChanged;
    }

    public final String getShareId() {
        return this.shareId;
    }

    public final String getShareName() {
        return this.shareName;
    }

    public final String getSharePath() {
        return this.sharePath;
    }

    public final int getShareType() {
        return this.shareType;
    }

    public final int getStatus() {
        return this.status;
    }

    public final String getSubShareInternalName() {
        return this.subShareInternalName;
    }

    public final String getVshareId() {
        return this.vshareId;
    }

    public final String getVshareName() {
        return this.vshareName;
    }

    @Override
    public void toJson(JsonGenerator generator) {
        Intrinsics.checkNotNullParameter(generator, "generator");
        throw new UnsupportedOperationException();
    }

    /**
     * associationType is an Integer and may be null; this setter is the only place in this class
     * that assigns it.
     */
    public final void setAssociationType(Integer associationType) {
        this.associationType = associationType;
    }

    public final void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public final void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public final void setFileshare(String fileshare) {
        this.fileshare = fileshare;
    }

    public final void setLastAppliedJournalTick(long lastAppliedJournalTick) {
        this.lastAppliedJournalTick = lastAppliedJournalTick;
    }

    public final void setOnline(boolean online) {
        this.online = online;
    }

    public final void setParentShareId(String parentShareId) {
        this.parentShareId = parentShareId;
    }

    public final void setShareAcl(ShareAcl shareAcl) {
        this.shareAcl = shareAcl;
    }

    public final void setShareChanged(boolean shareChanged) {
        this.shareChanged = shareChanged;
    }

    public final void setShareId(String shareId) {
        this.shareId = shareId;
    }

    public final void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public final void setSharePath(String sharePath) {
        this.sharePath = sharePath;
    }

    public final void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setSubShareInternalName(String subShareInternalName) {
        this.subShareInternalName = subShareInternalName;
    }

    public final void setVshareId(String vshareId) {
        this.vshareId = vshareId;
    }

    public final void setVshareName(String vshareName) {
        this.vshareName = vshareName;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
