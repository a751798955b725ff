/*
 * Finishes setting up a VideoPreviewFragment's player once the media is prepared: hides the
 * progress bar, clears the video view's background, and seeks to the fragment's saved position
 * before deciding whether to play.
 */
package app.preview;

import kotlin.jvm.internal.Intrinsics;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

public final class VideoPreparedHandler implements MediaPlayer.OnPreparedListener {
    public final VideoPreviewFragment owner;

    public VideoPreparedHandler(final VideoPreviewFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onPrepared(final MediaPlayer mediaPlayer) {
        // Each checkNotNull throws if the fragment's views are null, so this listener must only
        // fire while progressBar and videoView are set.
        Intrinsics.checkNotNullParameter(owner, "this$0");
        final ProgressBar progressBar = owner.progressBar;
        Intrinsics.checkNotNull(progressBar);
        progressBar.setVisibility(View.GONE);

        final VideoView videoView = owner.videoView;
        Intrinsics.checkNotNull(videoView);
        // Colour 0 is fully transparent, letting the video frames show through the view.
        videoView.setBackgroundColor(0);
        final VideoView videoView2 = owner.videoView;
        Intrinsics.checkNotNull(videoView2);
        // Seeking first means the pause branch holds the restored frame, e.g. a position of 5000
        // ms shows that point paused.
        videoView2.seekTo(owner.position);

        // Start from the beginning, or stay paused at a restored position.
        if (owner.position == 0) {
            final VideoView videoView3 = owner.videoView;
            Intrinsics.checkNotNull(videoView3);
            videoView3.start();
        } else {
            final VideoView videoView4 = owner.videoView;
            Intrinsics.checkNotNull(videoView4);
            if (videoView4.canPause()) {
                final VideoView videoView5 = owner.videoView;
                Intrinsics.checkNotNull(videoView5);
                videoView5.pause();
            }
        }
    }
}
