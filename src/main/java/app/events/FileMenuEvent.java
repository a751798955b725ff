package app.events;

import app.model.sync.FileEntry;

/**
 * Show the options of this entry.
 */
public final class FileMenuEvent {
    public final FileEntry file;

    public FileMenuEvent(FileEntry file) {
        this.file = file;
    }
}
