package app.sessionevents;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;

/**
 * Accepts the names of event files.
 */
public final class EventFileFilter implements FilenameFilter {
    public static final EventFileFilter INSTANCE = new EventFileFilter();

    /**
     * Test if the specified file should be included in a file list.
     *
     * @param dir  the directory in which the file was found.
     * @param name the name of the file.
     * @return <code>true</code> if and only if the name should be
     * included in the file list; <code>false</code> otherwise.
     */
    @Override
    public final boolean accept(File dir, String name) {
        Charset charset = EventStore.UTF8;
        // Only the name is checked and dir is ignored, so any file whose name starts with "event"
        // is accepted, which includes the names recordEvent writes.
        return name.startsWith("event");
    }
}
