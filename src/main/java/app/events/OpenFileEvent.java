package app.events;

import app.model.sync.FileEntry;

/**
 * Open this entry (a folder, or a preview of a file).
 */
public final class OpenFileEvent {
    public final FileEntry file;

    public OpenFileEvent(FileEntry file) {
        this.file = file;
    }
}
