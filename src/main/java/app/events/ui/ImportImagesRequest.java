package app.events.ui;

/**
 * Import the new camera photos and videos into the backup folder.
 */
public final class ImportImagesRequest {
}
