/*
 * Fills a user model from a response whose fields sit inside a Data object: fromJson reads the
 * top-level keys, descends into Data and maps Id, Email, FirstName, LastName, ProfilePicture,
 * PrimaryCompany, Title and Telephone onto the fields, skipping any other value. PrimaryCompany is
 * walked as a nested object into a Company that keeps only its Name. For example
 * {"Data":{"Id":"7","FirstName":null,"PrimaryCompany":{"Name":"North"}}} gives id "7", firstName
 * "" and primaryCompany.name "North", leaving the other fields untouched.
 */
package user.json;

import kotlin.jvm.internal.Intrinsics;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import kotlin.jvm.internal.DefaultConstructorMarker;
import json.JsonModel;

import java.io.IOException;

public final class User implements JsonModel {

    public static final Companion Companion;

    public String id;
    public String email;
    public String firstName;
    public String lastName;
    public String profilePicture;
    public String title;
    public String phone;
    public Company primaryCompany;

    public final String getId() {
        return id;
    }

    public final void setId(String str) {
        id = str;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(String str) {
        email = str;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final void setFirstName(String str) {
        firstName = str;
    }

    public final String getLastName() {
        return lastName;
    }

    public final void setLastName(String str) {
        lastName = str;
    }

    public final String getProfilePicture() {
        return profilePicture;
    }

    public final void setProfilePicture(String str) {
        profilePicture = str;
    }

    public final Company getPrimaryCompany() {
        return primaryCompany;
    }

    public final void setPrimaryCompany(Company company) {
        primaryCompany = company;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String str) {
        title = str;
    }

    public final String getPhone() {
        return phone;
    }

    public final void setPhone(String str) {
        phone = str;
    }

    @Override
    public void toJson(JsonGenerator generator) throws IOException {
        Intrinsics.checkNotNullParameter(generator, "generator");
    }

    /**
     * Expects the parser on the response's START_OBJECT; at every nesting level a pass reads a
     * field name, then steps to its value before matching on the name.
     */
    public void fromJson(JsonParser parser) throws IOException {

        Intrinsics.checkNotNullParameter(parser, "parser");

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            // Throws at once if the current token carries no field name, so a malformed object
            // stops parsing here instead of mis-assigning values.
            Intrinsics.checkNotNullExpressionValue(name, "parser.currentName");
            parser.nextToken();
            if (Intrinsics.areEqual("Data", name)) {

                while (parser.nextToken() != JsonToken.END_OBJECT) {

                    name = parser.getCurrentName();
                    Intrinsics.checkNotNullExpressionValue(name, "parser.currentName");
                    parser.nextToken();
                    if (Intrinsics.areEqual("Id", name)) {
                        id = parser.getText();
                    } else if (Intrinsics.areEqual("Email", name)) {
                        email = parser.getText();
                    } else if (Intrinsics.areEqual("FirstName", name)) {
                        // A null value becomes an empty string, so firstName is never null once
                        // this key is read.
                        firstName = parser.getValueAsString("");
                    } else if (Intrinsics.areEqual("LastName", name)) {
                        // Same rule as firstName: a null value becomes an empty string.
                        lastName = parser.getValueAsString("");
                    } else if (Intrinsics.areEqual("ProfilePicture", name)) {
                        profilePicture = parser.getText();
                    } else if (Intrinsics.areEqual("PrimaryCompany", name) && parser.getCurrentToken() != JsonToken.VALUE_NULL) {

                        // Expects PrimaryCompany to be an object (a null one is skipped below) and
                        // walks its fields until its closing brace.
                        Company company = new Company();
                        while (parser.nextToken() != JsonToken.END_OBJECT) {

                            name = parser.getCurrentName();
                            Intrinsics.checkNotNullExpressionValue(name, "parser.currentName");
                            parser.nextToken();
                            if (Intrinsics.areEqual("Id", name)) {
                                parser.getText();
                            }
                            if (Intrinsics.areEqual("Name", name)) {
                                company.name = parser.getText();
                            }
                            // Assigned inside the loop, so an empty {} company never reaches this
                            // line and primaryCompany keeps whatever it held; a non-empty one sets
                            // it on its first field.
                            primaryCompany = company;
                        }
                    } else if (Intrinsics.areEqual("Title", name)) {
                        title = parser.getText();
                    } else if (Intrinsics.areEqual("Telephone", name)) {
                        phone = parser.getText();
                    } else {
                        // Unknown keys inside Data, including nested objects or arrays, are
                        // skipped whole so the loop stays aligned with Data's own fields.
                        parser.skipChildren();
                    }
                }
            } else {
                // Top-level keys other than Data are skipped the same way.
                parser.skipChildren();
            }
        }
    }

    /**
     * Nested company record; only the Name value of the PrimaryCompany object is stored here.
     */
    public static final class Company {

        public String name;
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
