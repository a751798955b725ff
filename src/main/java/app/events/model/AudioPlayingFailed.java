package app.events.model;

/**
 * The audio could not be played.
 */
public final class AudioPlayingFailed {
}
