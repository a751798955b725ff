package events;

import app.model.sync.FileEntry;
import java.util.List;

/**
 * A request about several entries; kind 0 deletes them.
 */
public final class BatchRequest extends Request {
    public final List<FileEntry> files;

    public BatchRequest(List<FileEntry> files, int kind) {
        super(kind);
        this.files = files;
    }
}
