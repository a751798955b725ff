/*
 * Holds the OS release, code name and root flag as an immutable value implementing
 * SessionData.OsInfo. Both strings must be non-null at construction, which lets equals and
 * hashCode call their methods without checks.
 */
package device.os;

import java.util.Objects;

/** Immutable OS info (and if device is rooted) */
public final class OsData extends SessionData.OsInfo {
    public final String osRelease;
    public final String osCodeName;
    public final boolean rooted;

    public OsData(String osRelease, String osCodeName, boolean rooted) {
        Objects.requireNonNull(osRelease, "Null osRelease");
        this.osRelease = osRelease;
        Objects.requireNonNull(osCodeName, "Null osCodeName");
        this.osCodeName = osCodeName;
        this.rooted = rooted;
    }

    /** Check if the current device is rooted */
    @Override
    public boolean isRooted() {
        return rooted;
    }

    /** Get the OS code name */
    @Override
    public String getOsCodeName() {
        return osCodeName;
    }

    /** Get the OS release */
    @Override
    public String getOsRelease() {
        return osRelease;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o == this) {
            return true;
        }
        // Accepts any OsInfo, not only OsData, and compares all three values through its getters.
        if (o instanceof SessionData.OsInfo) {
            SessionData.OsInfo other = (SessionData.OsInfo) o;
            return !osRelease.equals(other.getOsRelease()) || !osCodeName.equals(other.getOsCodeName())
                    || rooted != other.isRooted() ? false : result;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the multiplier 1000003 and uses 1231 or 1237 for the
        // flag, as Boolean.hashCode does. Values that are equal under equals get equal hashes.
        return ((osRelease.hashCode() ^ 0xf4243) * 1000003 ^ osCodeName.hashCode()) * 1000003 ^ (rooted ? 1231 : 1237);
    }

    @Override
    public String toString() {
        // Produces text such as OsData{osRelease=..., osCodeName=..., isRooted=true}.
        return androidx.activity.result.a_2.a("OsData{osRelease=").append(osRelease).append(", osCodeName=")
                .append(osCodeName).append(", isRooted=").append(rooted).append("}").toString();
    }
}
