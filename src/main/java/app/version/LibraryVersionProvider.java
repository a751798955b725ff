/*
 * Builds a user-agent string from library versions. The set given at construction is joined once,
 * and any versions the shared source holds at call time are appended.
 */
package app.version;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionProvider implements UserAgentSource {
    public final String libraryInfo;
    public final AnalyticsBridge versionSource;

    public LibraryVersionProvider(Set<LibraryVersion> set, AnalyticsBridge libraryFileVersionSource) {
        this.libraryInfo = joinLibraries(set);
        this.versionSource = libraryFileVersionSource;
    }

    /**
     * Joins entries as name/version separated by single spaces, so two entries give "a/1 b/2" and
     * an empty set gives an empty string. The order follows the set's iterator.
     */
    public static String joinLibraries(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> it = set.iterator();
        while (it.hasNext()) {
            LibraryVersion next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        // When the source holds nothing, the fixed part is returned as it is, without a trailing
        // space.
        if (this.versionSource.getLibraryVersions().isEmpty()) {
            return this.libraryInfo;
        }
        return this.libraryInfo + " " + joinLibraries(this.versionSource.getLibraryVersions());
    }
}
