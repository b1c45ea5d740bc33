/*
 * Wraps one Android MediaPlayer for a single audio context id and reports what happens to it as
 * "onInnerAudio" messages sent through the activity. The constructor configures the player and
 * registers its listeners. When the source resolves to a non-empty path, it also starts async
 * preparation, and the prepared listener then seeks to startTime and may begin playback. play,
 * pause, stop, seek and release are the public controls, guarded by the isStopped and isReleased
 * flags. While a tick chain is scheduled, a runnable reposted on the main handler every 200 ms
 * emits time updates until it is removed.
 */
package com.syvonix.lib.applet.api.audio

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject

class InnerAudioPlayer(
    private val activity: FinAppHomeActivity,
    private val id: String,
    private var src: String,
    private var startTime: Int,
    private var autoPlay: Boolean,
    private var loop: Boolean,
    private var volume: Float,
    private var playbackRate: Float
) {

    companion object {
        private const val TAG = "InnerAudioContext"
        /**
         * Delay in milliseconds between progress ticks, so onTimeUpdate fires at most about five
         * times per second.
         */
        private const val PROGRESS_INTERVAL = 200L
    }

    private val appConfig by lazy { FinAppDataSource.getAppConfig() }

    private val mediaPlayer = MediaPlayer()
    /**
     * Set by stop so that the next play with the same source re-prepares the player rather than
     * calling start on a stopped MediaPlayer; startPlayback clears it.
     */
    private var isStopped = false
    /**
     * Once true, play, pause and seekTo return early, because the underlying MediaPlayer has been
     * released.
     */
    private var isReleased = false
    private var progressRunnable: Runnable? = null

    private val resolvedSrc: String
        get() {
            return when {
                src.isEmpty() -> ""
                URLUtil.isNetworkUrl(src) -> src
                src.startsWith("finfile://usr/") -> appConfig.getUserDataFileAbsolutePath(
                    activity,
                    src
                )
                src.startsWith("finfile://") -> appConfig.getFinFileAbsolutePath(
                    activity,
                    src
                )
                else -> appConfig.getMiniAppSourcePath(
                    activity
                ) + src.removePrefix("/")
            }
        }

    init {
        initPlayer()
    }

    private fun initPlayer() {
        try {
            // AudioAttributes needs API 21, so older devices fall back to the deprecated stream
            // type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build()
                )
            } else {
                @Suppress("DEPRECATION")
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            mediaPlayer.isLooping = loop
            mediaPlayer.setVolume(volume, volume)
            // Only the start of buffering is forwarded, as onWaiting; returning true marks every
            // info code as handled.
            mediaPlayer.setOnInfoListener { mp, what, extra ->
                FinAppTrace.d(TAG, "onInfo $mp, $what, $extra")
                when (what) {
                    MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> {
                        // nop
                    }
                    MediaPlayer.MEDIA_INFO_UNKNOWN -> {
                        // nop
                    }

                    MediaPlayer.MEDIA_INFO_METADATA_UPDATE -> {
                        // nop
                    }
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> notifyWaiting()
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                        // nop
                    }
                }
                true
            }
            // Codes map to 10001 for time-outs and server death, 10003 for I/O, 10004 for
            // unsupported or malformed media, and -1 otherwise. Returning true keeps MediaPlayer
            // from also calling the completion listener after an error.
            mediaPlayer.setOnErrorListener { mp, what, extra ->
                FinAppTrace.e(TAG, "onError $mp, $what, $extra")
                // The extra code is more specific, so it takes precedence over the what code
                when (extra) {
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> notifyError(
                        10004,
                        "MEDIA_ERROR_UNSUPPORTED"
                    )
                    MediaPlayer.MEDIA_ERROR_MALFORMED -> notifyError(
                        10004,
                        "MEDIA_ERROR_MALFORMED"
                    )
                    MediaPlayer.MEDIA_ERROR_IO -> notifyError(10003, "MEDIA_ERROR_IO")
                    MediaPlayer.MEDIA_ERROR_TIMED_OUT -> notifyError(
                        10001,
                        "MEDIA_ERROR_TIMED_OUT"
                    )
                    else -> when (what) {
                        MediaPlayer.MEDIA_ERROR_UNKNOWN -> notifyError(
                            -1,
                            "MEDIA_ERROR_UNKNOWN"
                        )
                        MediaPlayer.MEDIA_ERROR_SERVER_DIED -> notifyError(
                            10001,
                            "MEDIA_ERROR_SERVER_DIED"
                        )
                        else -> notifyError(-1, "ERROR_UNKNOWN")
                    }
                }
                // After an error no more ticks are scheduled, so the app receives no time updates
                // for a failed player.
                stopProgressTimer()
                true
            }
            mediaPlayer.setOnCompletionListener { mp ->
                FinAppTrace.d(TAG, "onCompletion $mp")
                notifyEnded()
                stopProgressTimer()
            }
            mediaPlayer.setOnSeekCompleteListener { mp ->
                FinAppTrace.d(TAG, "onSeekComplete $mp")
                notifySeeked()
            }
            mediaPlayer.setOnPreparedListener {
                notifyCanplay()
                // startTime is in seconds and MediaPlayer seeks in milliseconds, so 3 becomes
                // 3000. seekTo skips this when the player was stopped.
                seekTo(startTime * 1000)
                if (autoPlay) {
                    startPlayback()
                }
            }
            // With an empty source nothing is prepared, so no prepared callback fires and the
            // player stays idle until play supplies a source.
            if (resolvedSrc.isNotEmpty()) {
                mediaPlayer.setDataSource(resolvedSrc)
                // Setting speed through PlaybackParams needs API 23; below that, playbackRate is
                // stored but never applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaPlayer.playbackParams = PlaybackParams().setSpeed(playbackRate)
                }
                mediaPlayer.prepareAsync()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any setup failure reaches the app as onError with code -1 and the exception message.
            notifyError(-1, e.message ?: "ERROR_UNKNOWN")
        }
    }

    private fun startPlayback() {
        mediaPlayer.start()
        isStopped = false
        notifyPlay()
        // Going through reset means at most one tick chain is pending after each start.
        resetProgressTimer()
    }

    private fun seekTo(time: Int) {
        if (isStopped || isReleased) {
            return
        }
        notifySeeking()
        mediaPlayer.seekTo(time)
    }

    /**
     * The runnable is built once and reposts itself, so the chain runs until stopProgressTimer
     * removes it, sending updates only while playing. Posting it again without removing it first
     * would queue a second copy, which is why startPlayback uses resetProgressTimer.
     */
    private fun startProgressTimer() {
        if (progressRunnable == null) {
            progressRunnable = Runnable {
                if (mediaPlayer.isPlaying) {
                    notifyTimeUpdate()
                }
                MainHandler.getHandler().postDelayed(progressRunnable!!, PROGRESS_INTERVAL)
            }
        }
        MainHandler.getHandler().postDelayed(progressRunnable!!, PROGRESS_INTERVAL)
    }

    private fun resetProgressTimer() {
        stopProgressTimer()
        startProgressTimer()
    }

    private fun stopProgressTimer() {
        progressRunnable?.let {
            MainHandler.getHandler().removeCallbacks(it)
        }
    }

    private fun notifyCanplay() {
        dispatchEvent("onCanplay")
    }

    private fun notifyEnded() {
        dispatchEvent("onEnded")
    }

    private fun notifyError(errCode: Int, errMsg: String) {
        dispatchEvent(
            "onError",
            JSONObject()
                .put("errCode", errCode)
                .put("errMsg", errMsg)
        )
    }

    private fun notifyPause() {
        dispatchEvent("onPause")
    }

    private fun notifyPlay() {
        dispatchEvent("onPlay")
    }

    private fun notifySeeked() {
        dispatchEvent("onSeeked")
    }

    private fun notifySeeking() {
        dispatchEvent("onSeeking")
    }

    private fun notifyStop() {
        dispatchEvent("onStop")
    }

    private fun notifyTimeUpdate() {
        dispatchEvent("onTimeUpdate")
    }

    private fun notifyWaiting() {
        dispatchEvent("onWaiting")
    }

    /**
     * Each event is one JSON object holding method, data serialized again as a string ("{}" when
     * absent) and the context id. For example:
     * {"method":"onPause","data":"{}","innerAudioContextId":id}.
     */
    private fun dispatchEvent(method: String, data: JSONObject? = null) {
        val json = JSONObject()
            .put("method", method)
            .put("data", (data ?: JSONObject()).toString())
            .put("innerAudioContextId", id)
        FinAppTrace.d(TAG, "onInnerAudio $json")
        activity.notifyServiceSubscribeHandler("onInnerAudio", json.toString(), 0)
    }

    /**
     * Stores the new settings, then takes one of three paths. The same source after stop is
     * re-prepared, the same source while not playing resumes at once, and a different source is
     * reset and prepared. Every prepare path ends in the prepared listener, which seeks to
     * startTime before starting.
     */
    fun play(src: String, startTime: Int, autoPlay: Boolean, loop: Boolean, volume: Float, playbackRate: Float) {
        try {
            if (isReleased) {
                FinAppTrace.d(TAG, "play $isReleased")
                return
            }
            this.startTime = startTime
            this.autoPlay = true
            this.loop = loop
            this.volume = volume
            this.playbackRate = playbackRate
            if (this.src == src) {
                if (isStopped) {
                    mediaPlayer.reset()
                    mediaPlayer.setDataSource(resolvedSrc)
                    mediaPlayer.prepareAsync()
                } else if (!mediaPlayer.isPlaying) {
                    startPlayback()
                }
            } else {
                this.src = src
                mediaPlayer.reset()
                mediaPlayer.setDataSource(resolvedSrc)
                mediaPlayer.prepareAsync()
            }
            // Loop, volume and speed are applied after the branch so they take effect on every
            // path, including a resumed source.
            mediaPlayer.isLooping = loop
            mediaPlayer.setVolume(volume, volume)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer.playbackParams = PlaybackParams().setSpeed(playbackRate)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            notifyError(-1, e.message ?: "ERROR_UNKNOWN")
        }
    }

    /**
     * Only a player that is actually playing is paused and reported, so redundant calls send no
     * onPause.
     */
    fun pause() {
        if (isStopped || isReleased) {
            return
        }
        if (!mediaPlayer.isPlaying) {
            return
        }
        mediaPlayer.pause()
        notifyPause()
        stopProgressTimer()
    }

    /**
     * stop throws IllegalStateException when the player is in a state that does not allow it; that
     * exception is caught, and the flag and onStop event are set either way.
     */
    fun stop() {
        try {
            mediaPlayer.stop()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        isStopped = true
        notifyStop()
    }

    /**
     * position is in seconds and is converted to milliseconds.
     */
    fun seek(position: Int) {
        seekTo(position * 1000)
    }

    fun release() {
        try {
            mediaPlayer.stop()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        // After release the MediaPlayer cannot be used again, which is why isReleased makes the
        // later controls return early.
        mediaPlayer.release()
        stopProgressTimer()
        isReleased = true
    }

    fun getId() = id
}
