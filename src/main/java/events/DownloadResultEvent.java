package events;

import java.io.File;

/**
 * A download ended: file is the encrypted local copy, or error tells why there is none.
 */
public final class DownloadResultEvent {
    public final String internalName;
    public final String parentId;
    public final File file;
    public final Exception error;

    public DownloadResultEvent(String internalName, String parentId, File file) {
        this.internalName = internalName;
        this.parentId = parentId;
        this.file = file;
        this.error = null;
    }

    public DownloadResultEvent(String internalName, String parentId, Exception error) {
        this.internalName = internalName;
        this.parentId = parentId;
        this.file = null;
        this.error = error;
    }
}
