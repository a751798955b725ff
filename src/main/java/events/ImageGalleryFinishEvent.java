package events;

/**
 * The images of a folder are all downloaded.
 */
public final class ImageGalleryFinishEvent extends ProcessorFinishEvent {
}
