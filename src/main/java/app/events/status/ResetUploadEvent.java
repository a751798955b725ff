package app.events.status;

/**
 * The upload run stopped.
 */
public final class ResetUploadEvent {
}
