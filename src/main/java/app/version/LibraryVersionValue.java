/*
 * Holds an immutable library name and version pair, with value equality against any
 * LibraryVersion.
 */
package app.version;

import builders.StringBuilderUtil;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class LibraryVersionValue extends LibraryVersion {
    public final String libraryName;
    public final String version;

    public LibraryVersionValue(String str, String str2) {
        // Both fields are required. A null for either one throws NullPointerException with a
        // message naming the field.
        Objects.requireNonNull(str, "Null libraryName");
        this.libraryName = str;
        Objects.requireNonNull(str2, "Null version");
        this.version = str2;
    }

    @Override
    @Nonnull
    public String getLibraryName() {
        return this.libraryName;
    }

    @Override
    @Nonnull
    public String getVersion() {
        return this.version;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compares through the LibraryVersion getters, so it equals any LibraryVersion
        // implementation with the same name and version, not only instances of this class.
        if (obj instanceof LibraryVersion) {
            LibraryVersion baseLibraryVersionValue = (LibraryVersion) obj;
            if (!this.libraryName.equals(baseLibraryVersionValue.getLibraryName()) || !this.version.equals(baseLibraryVersionValue.getVersion())) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the two string hashes with the odd constant 1000003, so equal pairs always hash
        // alike and swapping name and version generally changes the result.
        return ((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ this.version.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = androidx.activity.result.a_2.a("LibraryVersion{libraryName=");
        builder.append(this.libraryName);
        builder.append(", version=");
        return StringBuilderUtil.finish(builder, this.version, "}");
    }
}
