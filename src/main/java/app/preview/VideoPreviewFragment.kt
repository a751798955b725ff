/*
 * Plays a video from a content URI in a VideoView with a MediaController. UriAccessTask opens the
 * URI for reading in the background, then sets it on the view on the main thread. The playback
 * position is kept in position across pause and resume. The resumed flag stops the first onResume
 * after view creation from seeking, while later resumes seek back and pause. VideoPreparedHandler
 * receives the fragment when playback is prepared.
 */
package app.preview

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.fenrilix.procloud.R

class VideoPreviewFragment : Fragment() {

    private var videoUri: Uri? = null
    @JvmField
    var videoView: VideoView? = null
    lateinit var progressBar: ProgressBar

    @JvmField
    var position = 0
    private var resumed = false

    companion object {
        @JvmField
        val VIDEO_EXTENSIONS = arrayOf("3GP", "MP4", "TS", "WEBM", "MKV")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_video_preview, container, false)

        if (arguments != null) {
            videoUri = Uri.parse(requireArguments().getString("EXTRAS_FILE_URI"))
        }

        if (savedInstanceState != null) {
            // The restored value is only stored here; this method does not seek to it.
            position = savedInstanceState.getInt("EXTRAS_CURRENT_POSITION", 0)
        }

        progressBar = view.findViewById<View>(R.id.progressbar) as ProgressBar
        videoView = view.findViewById<View>(R.id.videoView) as VideoView

        // Set the media controller buttons
        videoView!!.setMediaController(MediaController(context).also{
            it.setAnchorView(videoView)
        })

        videoView!!.setOnPreparedListener(VideoPreparedHandler(this))
        videoView!!.setOnErrorListener(VideoErrorLogger.INSTANCE)

        // execute(null) passes a single null parameter, which doInBackground ignores.
        UriAccessTask(requireContext().applicationContext, videoUri).execute(null)

        // The first onResume() after the view is created does not restore the saved position
        resumed = true

        videoView!!.requestFocus()
        return view
    }

    override fun onPause() {
        super.onPause()
        // The position is captured only when the video can pause; otherwise the previous value is
        // kept. Clearing resumed makes the next onResume seek back.
        if (videoView!!.canPause()) {
            videoView!!.pause()
            position = videoView!!.currentPosition
        }
        // Cleared even when the video could not pause, so the next onResume still seeks to the
        // stored position.
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        if (!resumed) {
            videoView!!.seekTo(position)
            if (videoView!!.canPause()) {
                videoView!!.pause()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the live position of the view rather than the position field.
        outState.putInt("EXTRAS_CURRENT_POSITION", videoView!!.currentPosition)
    }

    /**
     * An inner class, so onPostExecute can reach the fragment's videoView.
     */
    inner class UriAccessTask(private val appContext: Context, private val uri: Uri?) : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                appContext.contentResolver.openFileDescriptor(uri!!, "r")
            } catch (e: Exception) {
                // A failure to open the URI is only printed; onPostExecute still sets the URI on
                // the view.
                e.printStackTrace()
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            videoView?.setVideoURI(uri)
        }


    }
}
