/*
 * Plays background audio through a single lazily created MediaPlayer, keeping the track's
 * metadata, a cover bitmap and a set of state flags. It reports player events to an optional
 * PlaybackCallback and also as broadcasts that carry an event name and optional JSON data. play()
 * either resumes the same source or resets the player and prepares a new source asynchronously.
 * The prepared listener then seeks to the start position and, unless the player is paused,
 * requests audio focus and starts. Focus is held only while playing, and a 200 ms main-thread loop
 * posts time updates during playback. Instances come only from the Factory companion, which keeps
 * a single one.
 */
package com.syvonix.lib.applet.api.media.backgroundaudio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONObject

/**
 * 只允许存在一份单例
 */
class BackgroundAudioManager private constructor(private val context: Context, private var callback: PlaybackCallback?) {

    /**
     * Affects only whether logDebug writes to the log; playback behaves the same either way.
     */
    private var debugEnabled: Boolean = false

    /**
     * Looked up on first use, which is the first focus request or release.
     */
    private val audioManager: AudioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * Only one of these two is used, depending on API level, and it is kept so abandonAudioFocus
     * can release the same request or listener that was registered.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    // 单独保存 Lazy，以便判断播放器是否已创建
    private val mediaPlayerLazy: Lazy<MediaPlayer> = lazy {
        // Audio attributes and all listeners are attached once, when the first read of mediaPlayer
        // creates the player.
        MediaPlayer().also { setupPlayerListeners(it) }
    }
    /**
     * Any read of this property creates the player, so pause, seekTo and stop check
     * mediaPlayerLazy first to avoid creating it.
     */
    private val mediaPlayer: MediaPlayer by mediaPlayerLazy
    /**
     * Remembered so play() can tell a repeat of the same source from a change of source.
     */
    private var src: String = ""
    private var title: String = ""
    private var singer: String? = null
    private var album: String? = null
    private var coverUrl: String? = null
    /**
     * Given in seconds; OnPrepared seeks here only when it is greater than 0.
     */
    private var startPosition: Double = 0.0
    /**
     * Applied as a float speed on API 23 and above, at start and when play() is called while
     * already playing.
     */
    private var playbackRate: Double = 1.0
    private var cover: Bitmap? = null
    /**
     * Set by OnPrepared and cleared by resetState; play() on the same source starts the player
     * only once this is true.
     */
    private var prepared: Boolean = false
    /**
     * Set at start and cleared only by resetState, so stop() uses it to tell whether playback
     * began since the last source change.
     */
    private var playing: Boolean = false
    /**
     * Set by pause(); a pause during preparation stops OnPrepared from starting the player.
     */
    private var paused: Boolean = false
    /**
     * stopped, completed and errored each force a full reset and a new prepare on the next play().
     */
    private var stopped: Boolean = false
    /**
     * Last buffering percentage, 0 to 100, used to derive the buffered seconds.
     */
    private var bufferPercent: Int = 0
    private var completed: Boolean = false
    private var errored: Boolean = false
    private var progressRunnable: Runnable? = null

    private fun logDebug(msg: String) {
        if (debugEnabled) Log.d("BackgroundAudioManager", msg)
    }

    fun setDebugEnabled(debugEnabled: Boolean) {
        this.debugEnabled = debugEnabled
    }

    fun getCallback(): PlaybackCallback? {
        return callback
    }

    fun setCallback(callback: PlaybackCallback?) {
        this.callback = callback
    }

    /**
     * 获取名称
     */
    fun getTitle(): String {
        return title
    }

    /**
     * 获取歌手名
     */
    fun getSinger(): String? {
        return singer
    }

    /**
     * 获取专辑名
     */
    fun getAlbum(): String? {
        return album
    }

    /**
     * 获取封面
     */
    fun getCover(): Bitmap? {
        return cover
    }

    /**
     * Releases any earlier focus first, so only one request or listener is registered, then asks
     * for full focus. The player starts only when focus is granted; failed or delayed results are
     * just logged, and a later AUDIOFOCUS_GAIN also only logs, so playback does not start by
     * itself.
     */
    private fun requestFocusAndPlay() {
        abandonAudioFocus()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Permanent and transient losses both pause and report onPause; ducking and regaining
            // focus only log, so playback never resumes automatically.
            val focusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS")
                        pause()
                        callback?.onPause()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT")
                        pause()
                        callback?.onPause()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_GAIN")
                    }
                }
            }
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).apply {
                setAudioAttributes(AudioAttributes.Builder().apply {
                    setUsage(AudioAttributes.USAGE_MEDIA)
                    setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                }.build())
                // Focus changes are delivered on the main thread, the same thread the progress
                // loop runs on.
                setOnAudioFocusChangeListener(focusChangeListener, ThreadUtils.getMainHandler())
            }.build()

            // The request was built just above, so it is non-null here.
            val status = audioManager.requestAudioFocus(audioFocusRequest!!)
            when (status) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_FAILED")
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_DELAYED")
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_GRANTED")
                    // If start() throws, the exception is printed and onPlaybackStarted is
                    // skipped, so the playing flag and callbacks stay unchanged.
                    try {
                        mediaPlayer.start()
                        onPlaybackStarted()
                        startProgressUpdates()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } else {
            // Below API 26 the listener is registered against STREAM_MUSIC and handles focus
            // changes the same way as the branch above.
            audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS")
                        pause()
                        callback?.onPause()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT")
                        pause()
                        callback?.onPause()
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        logDebug("requestAudioFocus focusChange:AUDIOFOCUS_GAIN")
                    }
                }
            }
            val status =
                    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN)
            when (status) {
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                    logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_FAILED")
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
                    logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_DELAYED")
                }
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    logDebug("requestAudioFocus:AUDIOFOCUS_REQUEST_GRANTED")
                    try {
                        mediaPlayer.start()
                        onPlaybackStarted()
                        startProgressUpdates()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Calling this while no focus is held does nothing but clear the already-null field.
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
            audioFocusRequest = null
        } else {
            audioFocusListener?.let {
                audioManager.abandonAudioFocus(it)
            }
            audioFocusListener = null
        }
    }

    private fun setupPlayerListeners(player: MediaPlayer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(AudioAttributes.Builder().apply {
                setUsage(AudioAttributes.USAGE_MEDIA)
                setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            }.build())
        } else {
            @Suppress("DEPRECATION")
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
        // Only buffering start produces a broadcast (onWaiting); returning true marks every info
        // event as handled.
        player.setOnInfoListener { mp, what, extra ->
            logDebug("OnInfoListener $mp, $what, $extra")
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    notifyWaiting()
                }
            }
            true
        }
        // The time update is sent first so listeners learn the duration before onCanplay. For
        // example, a startPosition of 12.5 becomes seekTo(12.5), which seeks to 12500 ms, and the
        // player starts unless pause() was called during preparation.
        player.setOnPreparedListener { mp ->
            logDebug("OnPrepared $mp")
            prepared = true
            notifyTimeUpdate()
            notifyCanplay()
            if (startPosition > 0) {
                seekTo(startPosition)
            }
            if (!paused) {
                resumeIfNotPlaying()
            }
        }
        // Only changed percentages are broadcast; at 40 % of a 200 s track the time update reports
        // 80 s buffered.
        player.setOnBufferingUpdateListener { mp, percent ->
            logDebug("OnBufferingUpdate $mp, $percent")
            if (bufferPercent != percent) {
                bufferPercent = percent
                notifyTimeUpdate()
            }
        }
        // Setting completed makes the next play() with the same source reset the player and
        // prepare the source again.
        player.setOnCompletionListener { mp ->
            logDebug("OnCompletion $mp")
            completed = true
            stopProgressUpdates()
            abandonAudioFocus()
            notifyEnded()
            callback?.onCompletion()
        }
        player.setOnSeekCompleteListener { mp ->
            logDebug("OnSeekComplete $mp")
            notifySeeked()
        }
        // Known values of extra are matched first and sent as errCode with their name; otherwise
        // what chooses between server died and unknown, and any other pair is reported as -1.
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // OnCompletion.
        player.setOnErrorListener { mp, what, extra ->
            logDebug("OnError $mp, $what, $extra")
            errored = true
            stopProgressUpdates()
            abandonAudioFocus()
            when (extra) {
                -1004 -> notifyError(extra, "MEDIA_ERROR_IO")
                -1007 -> notifyError(extra, "MEDIA_ERROR_MALFORMED")
                -1010 -> notifyError(extra, "MEDIA_ERROR_UNSUPPORTED")
                -110 -> notifyError(extra, "MEDIA_ERROR_TIMED_OUT")
                else -> when (what) {
                    MediaPlayer.MEDIA_ERROR_SERVER_DIED -> notifyError(what, "MEDIA_ERROR_SERVER_DIED")
                    MediaPlayer.MEDIA_ERROR_UNKNOWN -> notifyError(what, "MEDIA_ERROR_UNKNOWN")
                    else -> notifyError(-1, "ERROR_UNKNOWN")
                }
            }
            callback?.onError()
            true
        }
    }

    /**
     * Both the isPlaying check and the focus request run inside one try, so a player in an illegal
     * state is only printed, not thrown.
     */
    private fun resumeIfNotPlaying() {
        try {
            if (!mediaPlayer.isPlaying) {
                logDebug("start")
                requestFocusAndPlay()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A loaded bitmap is kept only if its url still matches coverUrl, so a slow load for an
     * earlier track cannot replace the current cover. Failures only log, leaving cover as it was.
     */
    private fun loadCover(url: String) {
        ImageLoader.get(context).load(url, object : BitmapCallback {
            override fun onLoadSuccess(bitmap: Bitmap) {
                logDebug("loadCover onLoadSuccess")
                if (url == coverUrl) {
                    cover = bitmap
                    callback?.onCoverLoaded(bitmap)
                }
            }

            override fun onLoadFailure() {
                logDebug("loadCover onLoadFailure!")
            }
        })
    }

    /**
     * Clears the flags and the cover but keeps the source, metadata, start position and rate,
     * which resume() relies on.
     */
    private fun resetState() {
        playing = false
        paused = false
        stopped = false
        completed = false
        errored = false
        bufferPercent = 0
        prepared = false
        cover = null
    }

    /**
     * stopProgressUpdates removes and clears any posted loop first, so at most one loop runs. The
     * runnable reposts itself every 200 ms even while not playing and sends updates only when
     * isPlaying; only stopProgressUpdates ends it.
     */
    private fun startProgressUpdates() {
        stopProgressUpdates()
        if (progressRunnable == null) {
            progressRunnable = object : Runnable {
                override fun run() {
                    if (mediaPlayer.isPlaying) {
                        notifyTimeUpdate()
                    }
                    ThreadUtils.getMainHandler().postDelayed(progressRunnable!!, 200L)
                }
            }
        }
        ThreadUtils.getMainHandler().postDelayed(progressRunnable!!, 200L)
    }

    private fun stopProgressUpdates() {
        progressRunnable?.let {
            ThreadUtils.getMainHandler().removeCallbacks(it)
        }
        progressRunnable = null
    }

    /**
     * The data is sent as its JSON string form only when it is present, and only receivers holding
     * broadcastPermission() can receive the broadcast.
     */
    private fun sendEventBroadcast(event: String, data: JSONObject?) {
        val intent = Intent("finclip.backgroundaudio.EVENT")
        intent.putExtra("event", event)
        data?.let {
            intent.putExtra("data", it.toString())
        }
        logDebug("sendBackgroundAudioEventBroadcast event:${event} data:${data?.toString()}")
        context.sendBroadcast(intent, context.broadcastPermission())
    }

    private fun notifyWaiting() {
        sendEventBroadcast("onWaiting", null)
    }

    private fun notifyCanplay() {
        sendEventBroadcast("onCanplay", null)
    }

    /**
     * Clears errored and reapplies the saved speed once the player has started; a speed failure is
     * printed and does not stop playback.
     */
    private fun onPlaybackStarted() {
        playing = true
        errored = false
        callback?.onPlay()
        sendEventBroadcast("onPlay", null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(playbackRate.toFloat())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun notifyPause() {
        sendEventBroadcast("onPause", null)
    }

    private fun notifyStop() {
        sendEventBroadcast("onStop", null)
    }

    /**
     * Negative durations or positions are clamped to 0 and milliseconds are divided into seconds.
     * For example, 185000 ms, a position of 30500 ms and 50 % buffered give duration 185.0,
     * currentTime 30.5 and buffered 92.5.
     */
    private fun notifyTimeUpdate() {
        val duration = kotlin.math.max(mediaPlayer.duration, 0) / 1000f
        val currentTime = kotlin.math.max(mediaPlayer.currentPosition, 0) / 1000f
        val data = JSONObject()
            .put("duration", duration)
            .put("currentTime", currentTime)
            .put("paused", !mediaPlayer.isPlaying)
            .put("buffered", duration * (bufferPercent / 100f))
        sendEventBroadcast("onTimeUpdate", data)
    }

    private fun notifySeeked() {
        sendEventBroadcast("onSeeked", null)
    }

    private fun notifySeeking() {
        sendEventBroadcast("onSeeking", null)
    }

    private fun notifyEnded() {
        sendEventBroadcast("onEnded", null)
    }

    private fun notifyError(errCode: Int, errMsg: String) {
        val data = JSONObject()
            .put("errCode", errCode)
            .put("errMsg", errMsg)
        sendEventBroadcast("onError", data)
    }

    /**
     * All arguments are stored before branching, so resume() can replay them. With the same source
     * and no stop, completion or error, it only clears paused and starts if already prepared;
     * while still preparing, clearing paused lets OnPrepared start playback. Any other case resets
     * the player, sets the new source, prepares it asynchronously and sends onWaiting. A
     * setDataSource failure is reported and rethrown to the outer catch, which prints it, so
     * play() itself does not throw.
     */
    fun play(src: String, title: String, singer: String?, album: String?, coverUrl: String?,
             startPosition: Double, playbackRate: Double) {
        try {
            val previousSrc = this.src
            this.src = src
            this.title = title
            this.singer = singer
            this.album = album
            this.coverUrl = coverUrl
            this.startPosition = startPosition
            this.playbackRate = playbackRate

            if (src == previousSrc && !stopped && !completed && !errored) {
                paused = false
                if (prepared) {
                    logDebug("play, previous state:paused")
                    resumeIfNotPlaying()
                }
            } else {
                when {
                    stopped -> logDebug("play, previous state:stopped")
                    completed -> logDebug("play, previous state:completion)")
                    errored -> logDebug("play, previous state:error")
                    else -> logDebug("play（change src）")
                }
                resetState()
                mediaPlayer.reset()
                try {
                    mediaPlayer.setDataSource(src)
                } catch (e: Exception) {
                    errored = true
                    notifyError(-1, "ERROR_UNKNOWN")
                    callback?.onError()
                    throw e
                }
                mediaPlayer.prepareAsync()
                notifyWaiting()
            }

            // Lets a rate change take effect immediately when play() is called on a track that is
            // already playing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaPlayer.isPlaying) {
                mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(playbackRate.toFloat())
            }
            // The cover is requested again on every call, even when the source is unchanged.
            if (coverUrl != null) {
                loadCover(coverUrl)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * After a stop, completion or error, this prepares the saved source again and restarts it from
     * the saved start position.
     */
    fun resume() {
        play(src, title, singer, album, coverUrl, startPosition, playbackRate)
    }

    /**
     * Does nothing if the player was never created. Otherwise progress updates and focus are
     * released on every call, even when already paused. paused is set before the isPlaying check,
     * so a pause during preparation still prevents the automatic start.
     */
    fun pause() {
        if (!mediaPlayerLazy.isInitialized()) return
        stopProgressUpdates()
        abandonAudioFocus()
        if (!paused && !stopped) {
            paused = true
            try {
                if (!mediaPlayer.isPlaying) {
                    return
                }
                logDebug("pause")
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
            try {
                mediaPlayer.pause()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                notifyPause()
                notifyTimeUpdate()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Converts seconds to whole milliseconds, for example 12.75 to 12750. onSeeking is sent even
     * if the player's seekTo throws, and onSeeked follows from OnSeekComplete.
     */
    fun seekTo(position: Double) {
        if (!mediaPlayerLazy.isInitialized()) return
        if (stopped) return
        logDebug("seekTo ${position}s")
        try {
            mediaPlayer.seekTo((position * 1000).toInt())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        notifySeeking()
    }

    /**
     * Focus and progress updates are released before the stopped check, so repeated calls still
     * release them. onStop and a final time update are sent only if playback had started, and the
     * player is always reset, so the next play() must set the source again.
     */
    fun stop() {
        if (!mediaPlayerLazy.isInitialized()) return
        stopProgressUpdates()
        abandonAudioFocus()
        if (stopped) return
        stopped = true
        try {
            if (playing) {
                logDebug("stop")
                try {
                    mediaPlayer.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                notifyStop()
                notifyTimeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mediaPlayer.reset()
    }

    /**
     * Called from the player listeners and the focus handler, alongside the matching broadcasts.
     */
    interface PlaybackCallback {
        fun onCoverLoaded(bitmap: Bitmap)
        fun onPlay()
        fun onPause()
        fun onCompletion()
        fun onError()
    }

    /**
     * Uses double-checked locking on a volatile field and stores the application context rather
     * than the caller's context. Later calls return the existing instance and ignore their
     * callback argument, so setCallback is the way to replace it.
     */
    companion object Factory {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: BackgroundAudioManager? = null

        fun getInstance(context: Context, callback: PlaybackCallback): BackgroundAudioManager {
            return instance ?: synchronized(this) {
                instance ?: BackgroundAudioManager(context.applicationContext, callback).apply { instance = this }
            }
        }
    }
}
