/*
 * Logs MediaPlayer error codes as a warning through one shared stateless instance.
 */
package app.preview;

import android.media.MediaPlayer;

public final class VideoErrorLogger implements MediaPlayer.OnErrorListener {
    public static final VideoErrorLogger INSTANCE = new VideoErrorLogger();

    @Override
    public final boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        timber.log.Timber.w("VIDEO_PLAY - onError(): what = %d ; extra = %d ", what, extra);
        // Returning false reports the error as unhandled, so MediaPlayer goes on to call its
        // completion listener.
        return false;
    }
}
