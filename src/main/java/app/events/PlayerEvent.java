package app.events;

import android.widget.MediaController;

/**
 * The audio service's player is ready: player drives the media controller of the audio preview.
 */
public final class PlayerEvent {
    public final MediaController.MediaPlayerControl player;

    public PlayerEvent(MediaController.MediaPlayerControl player) {
        this.player = player;
    }
}
