package app.events;

import app.model.sync.FileEntry;

/**
 * A share of the share list was tapped.
 */
public final class FileClickEvent {
    public final FileEntry file;

    public FileClickEvent(FileEntry file) {
        this.file = file;
    }
}
