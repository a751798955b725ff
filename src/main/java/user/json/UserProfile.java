/*
 * Immutable user profile whose six values are fixed by the constructor and read through getters.
 * toJson writes them as one flat object keyed FirstName, LastName, ProfilePicture, Title and
 * Telephone; userEmail is kept for callers but is not written. fromJson stores nothing in the
 * instance and only moves the parser past the incoming value.
 */
package user.json;

import kotlin.jvm.internal.Intrinsics;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import kotlin.jvm.internal.DefaultConstructorMarker;
import json.JsonModel;

import java.io.IOException;

public final class UserProfile implements JsonModel {

    public static final Companion Companion;

    public final String userEmail;
    public final String firstName;
    public final String lastName;
    public final String profilePicture;
    public final String title;
    public final String telephone;

    public final String getUserEmail() {
        return userEmail;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final String getLastName() {
        return lastName;
    }

    public final String getProfilePicture() {
        return profilePicture;
    }

    public final String getTitle() {
        return title;
    }

    public final String getTelephone() {
        return telephone;
    }

    /**
     * Stores each argument as given; no value is checked or defaulted.
     */
    public UserProfile(String userEmail, String firstName, String lastName, String profilePicture, String title, String telephone) {
        this.userEmail = userEmail;
        this.firstName = firstName;
        this.lastName = lastName;
        this.profilePicture = profilePicture;
        this.title = title;
        this.telephone = telephone;
    }

    @Override
    public void toJson(JsonGenerator generator) throws IOException {
        Intrinsics.checkNotNullParameter(generator, "generator");
        // Writes a single object with keys in the order of these calls, so a profile with
        // firstName "Ann" and lastName "Lee" starts {"FirstName":"Ann","LastName":"Lee",...}.
        generator.writeStartObject();
        generator.writeStringField("FirstName", firstName);
        generator.writeStringField("LastName", lastName);
        generator.writeStringField("ProfilePicture", profilePicture);
        generator.writeStringField("Title", title);
        generator.writeStringField("Telephone", telephone);
        generator.writeEndObject();
    }

    public void fromJson(JsonParser parser) throws IOException {
        Intrinsics.checkNotNullParameter(parser, "parser");
        // The fields are fixed at construction, so a profile read from the wire is skipped whole.
        parser.skipChildren();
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
