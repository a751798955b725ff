/*
 * Immutable event holding two strings set once at construction: the uploaded file's internal name
 * and its parent id.
 */
package app.events.model;

/**
 * One queued file is uploaded.
 */
public final class UploadFinishedEvent {
    public final String internalName;
    public final String parentId;

    /**
     * Stores both values as given; neither is checked for null.
     */
    public UploadFinishedEvent(String internalName, String parentId) {
        this.internalName = internalName;
        this.parentId = parentId;
    }
}
