/*
 * Starts playback of one audio file through a service while showing the file's name and a media
 * controller. The file URI comes from the arguments. Its last path segment is shown as the name
 * and is sent, with the URI and the writable flag, in an ACTION_PLAY intent that starts
 * AudioPlayService from onCreateView. Between onCreateView and onDestroyView the fragment listens
 * on the main bus. A PlayerEvent is handed to a DispatchRunnable on a later message-loop turn, and
 * a PlaybackStopped shows a toast and hides the progress bar.
 */
package app.preview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.dispatch.DispatchRunnable
import com.squareup.otto.Subscribe
import app.events.PlayerEvent
import events.PlaybackStopped
import com.fenrilix.clouddrive.service.AudioPlayService
import com.fenrilix.clouddrive.service.ServiceGlobals
import com.fenrilix.procloud.R

class AudioPreviewFragment : Fragment() {

    var progressBar: ProgressBar? = null
    lateinit var audioNameTextView: TextView
    lateinit var mediaController: MediaController
    private var fileUri: Uri? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_audio_preview, container, false)

        progressBar = rootView.findViewById<View>(R.id.progressbar) as ProgressBar
        audioNameTextView = rootView.findViewById<View>(R.id.audioNameTV) as TextView

        val args = arguments
        // Without arguments fileUri stays null and the !! below throws, so EXTRAS_FILE_URI is
        // required.
        if (args != null) {
            val fileUriParam = args.getString("EXTRAS_FILE_URI")
            fileUri = Uri.parse(fileUriParam)

        }

        if (savedInstanceState == null) {
            audioNameTextView.text = fileUri!!.lastPathSegment
        }

        val mediaController = PreviewController(activity)
        this.mediaController = mediaController
        mediaController.setAnchorView(rootView)

        val isWritable = requireArguments().getBoolean("EXTRA_IS_WRITABLE", false)

        ServiceGlobals.mainBus.register(this)

        // With no attached activity the view is returned without starting playback, although the
        // bus registration above has already happened.
        val fromActivity = activity ?: return rootView
        val context: Context? = this.context
        val audioUri = fileUri!!
        val audioName = fileUri!!.lastPathSegment

        val playIntent = Intent(context, AudioPlayService::class.java)
        playIntent.action = "AudioPlayService.ACTION_PLAY"
        playIntent.putExtra("EXTRAS__AUDIO_URI", audioUri.toString())
        playIntent.putExtra("EXTRAS__AUDIO_NAME", audioName)
        playIntent.putExtra("EXTRA_IS_WRITABLE", isWritable)

        fromActivity.startService(playIntent)
        return rootView
    }

    override fun onDestroyView() {
        ServiceGlobals.mainBus.unregister(this)
        // Clearing the anchor detaches the controller from the view being destroyed.
        mediaController.setAnchorView(null)
        super.onDestroyView()
    }

    /**
     * Because this is an inner class, activity below refers to the enclosing fragment's activity,
     * which is null after detachment.
     */
    inner class PreviewController(context: Context?) : MediaController(context) {

        /**
         * Hides the controller and passes the back key on to the activity; the menu key is consumed.
         */
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            val keyCode = event.keyCode
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hide()
                    if (activity != null) {
                        val activity = activity!!
                        activity.onBackPressed()
                    }
                }
                return true
            }
            return super.dispatchKeyEvent(event)
        }

        override fun show(timeout: Int) {
            // Any requested timeout is replaced by 0, which keeps a MediaController visible until
            // hide() is called, as the back key does.
            super.show(0)
        }
    }

    @Subscribe
    fun onAudioMediaPlayerInitiated(event: PlayerEvent) {
        // Handler() binds to the current thread's looper, so the dispatch runs only after this
        // event callback has returned.
        Handler().post(DispatchRunnable(this, event))
    }

    @Subscribe
    fun onAudioPlayingFailed(event: PlaybackStopped) {
        Toast.makeText(context, "Audio playing failed.", Toast.LENGTH_LONG).show()
        if (progressBar != null) {
            progressBar!!.visibility = View.GONE
        }
    }

    companion object {

        /**
         * Holds 17 upper-case extensions, none with a leading dot.
         */
        @JvmField
        val SUPPORTED_EXTENSIONS = kotlin.arrayOf("MP3", "OGG", "FLAC", "WAV", "IMY", "M4A", "AAC", "MID", "XMF", "MXMF", "RTTTL", "RTX", "OTA", "3GP", "MP4", "TS", "MKV")
    }

}
