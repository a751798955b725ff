package events;

import app.model.sync.FileEntry;

/**
 * A request about one entry; kind is 0 delete, 1 rename, 2 create folder, 3 lock, 4 unlock, 5
 * convert.
 */
public final class SingleRequest extends Request {
    public final FileEntry entry;

    public SingleRequest(FileEntry entry, int kind) {
        super(kind);
        this.entry = entry;
    }
}
