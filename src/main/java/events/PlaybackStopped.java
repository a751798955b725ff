package events;

/**
 * The audio player stopped.
 */
public final class PlaybackStopped {
}
