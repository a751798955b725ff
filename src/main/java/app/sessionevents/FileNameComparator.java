package app.sessionevents;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Comparator;

/**
 * Compares files by name.
 * In mode 0 the file names are compared in reverse order;
 * in any other mode only the first MAX_EVENT_FILES characters of the file names are compared.
 */
public final class FileNameComparator implements Comparator {
    /**
     * Mode 0 sorts names in descending order, so the newest name comes first when names grow over
     * time.
     */
    public static final FileNameComparator REVERSE_NAME = new FileNameComparator(0);
    public static final FileNameComparator BY_PREFIX = new FileNameComparator(1);

    public final int mode;

    public FileNameComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.mode) {
            case 0: {
                // The Comparator is raw, so comparing anything but File objects throws
                // ClassCastException.
                File left = (File) a;
                File right = (File) b;
                Charset charset = EventStore.UTF8;
                return right.getName().compareTo(left.getName());
            }
            default: {
                File left2 = (File) a;
                File right2 = (File) b;
                Charset charset = EventStore.UTF8;
                String leftName = left2.getName();
                // Both names need at least 15 characters or substring throws. The name "event"
                // plus ten digits is exactly 15, so a trailing "_" is ignored.
                int prefixLength = EventStore.MAX_EVENT_FILES;
                return leftName.substring(0, prefixLength).compareTo(right2.getName().substring(0, prefixLength));
            }
        }
    }
}
