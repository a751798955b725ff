/*
 * Plays one audio URI at a time in a started service. onStartCommand takes play and stop actions,
 * and preparePlayer builds a MediaPlayer. DataSourceTask then sets the data source off the main
 * thread and calls prepareAsync, which leads to onPrepared; that method posts a foreground
 * notification and starts playback. The player, audioUri, fileName and isWritable fields are
 * shared by all these callbacks, and the error, stop and destroy paths release the player and null
 * the field. Audio focus changes pause, duck, resume or tear down the player, and listeners on
 * mainBus get PlaybackStopped on failure or a PlayerEvent with a weak control when playback starts
 * or resumes.
 */
package com.fenrilix.clouddrive.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.widget.MediaController

import events.PlaybackStopped
import app.events.PlayerEvent
import timber.log.Timber
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.fenrilix.clouddrive.ui.folders.preview.PreviewActivity
import com.fenrilix.procloud.R

import java.lang.ref.WeakReference

/**
 * The service itself is the prepared, error and audio-focus listener, so one instance is
 * registered with both the MediaPlayer and AudioManager.
 */
class AudioPlayService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Null means no playback is set up; onStartCommand treats null as a reason to build a fresh
     * player even for the same URI.
     */
    private var player : MediaPlayer? = null
    private var fileName : String? = null

    /**
     * Current track; compared with the incoming URI to tell a new song from a resume, and read
     * later by DataSourceTask and onPrepared.
     */
    private var audioUri : Uri? = null
    /**
     * Starts as true but is overwritten on every new song, where a missing extra gives false.
     */
    private var isWritable : Boolean = true

    /**
     * Keeps its own reference to the player it was made for, which can differ from the service
     * field if a newer track replaced it before the task finished.
     */
    inner class DataSourceTask(var player: MediaPlayer?): AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg params: Void?) : Boolean {
            // audioUri is read when the task runs, not when it was created; the return value is
            // inverted, so true means setDataSource threw.
            try { player?.setDataSource(applicationContext, audioUri!!) } catch(e: Exception) {
                e.printStackTrace()
                return true
            }
            return false
        }

        /**
         * Runs on the main thread; on success prepareAsync leads to onPrepared or onError.
         */
        override fun onPostExecute(hasException: Boolean) {
            if(hasException) {
                // The failed player is released, and the service's field cleared if it still holds it.
                player?.release()
                // Identity check so a newer player that already replaced the field is not cleared.
                if (this@AudioPlayService.player === player) this@AudioPlayService.player = null
                player = null
                audioUri = null

                ServiceGlobals.mainBus.post(PlaybackStopped())
                return
            }

            player?.prepareAsync()
        }
    }

    /**
     * Overwrites the player field, so callers release any previous player first. Listeners are
     * attached before the task starts so the prepare callbacks reach this service.
     */
    private fun preparePlayer() {
        player = MediaPlayer()
        player?.setAudioStreamType(AudioManager.STREAM_MUSIC)
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        player?.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        player?.setOnPreparedListener(this)
        player?.setOnErrorListener(this)
        DataSourceTask(player).execute()
    }

    override fun onAudioFocusChange(focus: Int) {
        when (focus) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Timber.v("AUDIO_PLAY: onAudioFocusChange() - FOCUS GAIN")
                // Without a player, a new one is built for the current audioUri; otherwise a
                // paused player is resumed.
                if (player == null) { preparePlayer() }
                else {
                    if (player!!.isPlaying == false) { player!!.start() }
                }
                // Restores full volume after ducking lowered it to 0.1.
                player!!.setVolume(1.0f, 1.0f)
            }

            // Permanent loss tears the player down but keeps audioUri, so a later play of the same
            // URI takes the new-song path because player is null.
            AudioManager.AUDIOFOCUS_LOSS -> {
                Timber.v("AUDIO_PLAY: onAudioFocusChange() - FOCUS LOSS")
                if (player != null) {
                    if (player!!.isPlaying == true) { player!!.stop() }
                    player!!.release()
                    player = null
                    stopForeground(true)
                }
            }

            // Only pauses; a later focus gain resumes with start().
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Timber.v("AUDIO_PLAY: onAudioFocusChange() - FOCUS LOSS TRANSIENT")
                if (player != null) {
                    if (player!!.isPlaying == true) { player!!.pause() }
                }
            }

            // Drops to 10% volume while another app plays briefly; the gain branch restores 1.0.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Timber.v("AUDIO_PLAY: onAudioFocusChange() - FOCUS LOSS TRANSIENT DUCKING")
                if (player != null) {
                    if (player!!.isPlaying == true) { player!!.setVolume(0.1f, 0.1f) }
                }
            }
        }
    }

    /**
     * Focus is requested once when the service is created, not per track, and a refusal is only
     * logged, so playback still goes ahead.
     */
    override fun onCreate() {
        super.onCreate()

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)

        if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Timber.w("could not get audio focus.")
        }
    }

    override fun onDestroy() {
        stopForeground(true)
        player?.release()
        player = null
        audioUri = null
        super.onDestroy()
    }

    //*******************************************************************************************
    // OnErrorListener Implementation
    //*******************************************************************************************
    override fun onError(mp: MediaPlayer, what: Int, extra: Int) : Boolean {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        Timber.w("AUDIO_PLAY - onError(): what = %d ; extra = %d ", what, extra)
        stopForeground(true)
        mp.release()
        player = null
        audioUri = null
        ServiceGlobals.mainBus.post(PlaybackStopped())
        return true
    }

    //*******************************************************************************************
    // OnPrepareListener Implementation
    //*******************************************************************************************
    override fun onPrepared(mp: MediaPlayer) { // Actually play the file once it is ready for play

        // Builds a notification that reopens PreviewActivity on the current track, moves the
        // service to the foreground, then starts playback.
        val uri = audioUri
        val playIntent = Intent(this.applicationContext, PreviewActivity::class.java)
        val segments = uri?.pathSegments
        playIntent.putExtra("EXTRAS_FILE_URI", uri.toString())
        playIntent.putExtra("EXTRAS_FILE_NAME", uri?.lastPathSegment)
        // Requires a URI with at least four path segments; the fourth is passed as the internal
        // name.
        playIntent.putExtra("EXTRAS_INTERNAL_NAME", segments!![3])
        playIntent.putExtra("EXTRAS_TYPE", 2)
        playIntent.putExtra("EXTRA_IS_WRITABLE", isWritable)

        // back stack that leads to the preview screen
        val intentStack = TaskStackBuilder.create(applicationContext)
        // Adds the parents declared for PreviewActivity, so Back from the notification leads
        // through them.
        intentStack.addParentStack(ComponentName(applicationContext, PreviewActivity::class.java))
        intentStack.addNextIntent(playIntent)

        // Request code 0 means every play reuses one PendingIntent, so its extras are updated to
        // the new track. API 31+ requires an explicit mutability flag.
        val notificationIntent = intentStack.getPendingIntent(
            0,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else PendingIntent.FLAG_UPDATE_CURRENT
        )

        // No channel id is given here; on Android O and later it is set below before build().
        val noticeBuilder = NotificationCompat.Builder(applicationContext)
        // notification texts are cut to 5120 characters
        val contentTitle: CharSequence = this@AudioPlayService.getString(R.string.app_name)
        noticeBuilder.setContentTitle(
            if (contentTitle.length > 5120) contentTitle.subSequence(0, 5120) else contentTitle)
        val contentText: CharSequence = this@AudioPlayService.getString(R.string.playing_file, fileName)
        noticeBuilder.setContentText(
            if (contentText.length > 5120) contentText.subSequence(0, 5120) else contentText)
        noticeBuilder.setSmallIcon(R.drawable.ic_stat_av_play_circle_fill)
        noticeBuilder.setContentIntent(notificationIntent)

        // On Android O and later a channel must exist before the notification is shown; creating
        // it again with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = this@AudioPlayService.getString(R.string.app_name)
            val channel = NotificationChannel(
                "com.fenrilix.procloud",
                channelName,
                NotificationManager.IMPORTANCE_LOW)
            channel.lightColor = R.color.branded_main
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val manager = this@AudioPlayService.
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            noticeBuilder.setChannelId("com.fenrilix.procloud")
            val notification = noticeBuilder.build()
            // The same notification id 1 is used on every play, so a new track replaces the
            // existing notification.
            startForeground(1, notification)
        }
        else {
            startForeground(1, noticeBuilder.build())
        }

        mp.start()
        // The control wraps the field player, which is mp here, weakly so UI holders do not keep
        // it alive.
        ServiceGlobals.mainBus.post(PlayerEvent(WeakPlayerControl(player)))
    }

    /**
     * ACTION_PLAY starts a new track or resumes the current one, and ACTION_STOP tears playback
     * down; any other action does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) : Int {
        super.onStartCommand(intent, flags, startId)
        if (intent?.action == "AudioPlayService.ACTION_PLAY") {
            val newUri = Uri.parse(intent.getStringExtra("EXTRAS__AUDIO_URI"))
            // Same URI with a live player resumes, for example a second play while paused; any
            // other combination restarts from scratch.
            if ((player == null) || (audioUri == null) || (audioUri != newUri)) {
                Timber.v("AUDIO_PLAY: Action Play - New song started")
                audioUri = newUri
                fileName = intent.getStringExtra("EXTRAS__AUDIO_NAME")
                isWritable = intent.getBooleanExtra("EXTRA_IS_WRITABLE", false)

                // The old player is released first because preparePlayer overwrites the field.
                player?.release()
                player = null
                preparePlayer()
            }
            else {
                // player is non-null in this branch because the first condition was false.
                if (player!!.isPlaying == false) {
                    player!!.start()
                    Timber.v("AUDIO_PLAY: Action Play - Song is resumed")
                }
                else {
                    Timber.v("AUDIO_PLAY: Action Play - Song is already playing")
                }
                // Reposted even when already playing, so a reopened UI can reattach its controls.
                ServiceGlobals.mainBus.post(PlayerEvent(WeakPlayerControl(player)))
            }
        }
        else if (intent?.action == "AudioPlayService.ACTION_STOP") {
            Timber.v("AUDIO_PLAY: Action Stop")
            stopForeground(true)
            player?.release()
            player = null
            audioUri = null
        }
        // After the system kills and restarts the service it redelivers a null intent, which
        // matches neither action and so does nothing.
        return START_STICKY
    }

    /**
     * Binding is not supported; controls reach the UI through the PlayerEvent on mainBus.
     */
    override fun onBind(intent: Intent) : IBinder? {
        return null
    }

    // weak references to clear upon finales...
    class WeakPlayerControl(player: MediaPlayer?): MediaController.MediaPlayerControl {
        private val playerRef = WeakReference(player)

        /**
         * Seeking and pausing are always reported as possible; buffer percentage and audio session
         * id are fixed at 0.
         */
        override fun canSeekForward(): Boolean = true

        override fun getDuration() : Int {
            var res = 0
            // Returns 0 once the player has been collected or cleared.
            playerRef.get()?.apply {
                try {
                    res = duration
                }
                catch (ex : IllegalStateException) {
                    playerRef.clear()
                }
            }
            return res
        }

        override fun pause() {
            playerRef.get()?.apply {
                try {
                    pause()
                }
                catch (ex : IllegalStateException) {
                    playerRef.clear()
                }
            }
        }

        override fun getBufferPercentage(): Int = 0

        override fun seekTo(pos: Int) {
            playerRef.get()?.apply {
                try {
                    seekTo(pos)
                }
                catch (ex : IllegalStateException) {
                    playerRef.clear()
                }
            }
        }

        override fun isPlaying() : Boolean {
            var res = false
            playerRef.get()?.apply {
                try {
                    // Yields false when the player is gone or in a state that throws.
                    res = (isPlaying == true)
                }
                catch (ex : IllegalStateException) {
                    playerRef.clear()
                }
            }
            return res
        }

        override fun canPause(): Boolean = true

        override fun getCurrentPosition() : Int {
            var res = 0
            playerRef.get()?.apply {
                try {
                    res = currentPosition
                }
                catch (ex : IllegalStateException) {
                    playerRef.clear()
                }
            }
            return res
        }

        override fun getAudioSessionId(): Int = 0

        override fun canSeekBackward(): Boolean = true

        override fun start() {
            playerRef.get()?.apply {
                try {
                    start()
                }
                catch (ex : IllegalStateException) {
                    playerRef.clear()
                }
            }
        }
    }
}
