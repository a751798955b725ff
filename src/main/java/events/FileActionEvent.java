package events;

import app.model.sync.FileEntry;

/**
 * A search result was tapped.
 */
public final class FileActionEvent {
    public final FileEntry file;

    public FileActionEvent(FileEntry file) {
        this.file = file;
    }
}
