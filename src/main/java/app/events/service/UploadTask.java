package app.events.service;

import app.filedb.FileRecord;

/**
 * Cancel the upload of this queued file.
 */
public final class UploadTask {
    public final FileRecord fileRecord;

    public UploadTask(FileRecord fileRecord) {
        this.fileRecord = fileRecord;
    }
}
