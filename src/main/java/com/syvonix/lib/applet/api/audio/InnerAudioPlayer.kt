/*
 * Wraps one Android MediaPlayer for an audio context identified by id and sends every playback
 * event as a JSON "onInnerAudio" message to the activity's service subscribe handler. Construction
 * installs the listeners and, for a non-empty src, starts asynchronous preparation. The prepared
 * callback then seeks to startTime and starts playback. Boolean flags kept beside the MediaPlayer
 * decide whether play() resumes the current source or resets and prepares it again. While playback
 * runs, a main-thread runnable reposts itself every 200 ms to emit time updates, and destroy()
 * releases the player for good.
 */
package com.syvonix.lib.applet.api.audio

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONObject

class InnerAudioPlayer(
        private val activity: FinAppHomeActivity,
        id: String,
        private var src: String,
        private var startTime: Double,
        private var autoplay: Boolean,
        private var obeyMuteSwitch: Boolean,
        private var looping: Boolean,
        private var volume: Float,
        private var playbackRate: Float,
        private var callbackTime: Long?,
        private var callback: PositionListener?
) {
    // region Properties
    private val player = MediaPlayer()

    private var prepared = false
    private var started = false
    /**
     * Set by pause() and cleared by play(); the prepared listener checks it, so a pause during
     * preparation stops autoplay from starting.
     */
    private var paused = false
    /**
     * Set by stop(), which also resets the player, so play() must set the source and prepare
     * again; it also makes pause() and seek() do nothing.
     */
    private var stopped = false
    private var destroyed = false
    /**
     * Last reported buffering percent (0–100), used to derive the "buffered" seconds in time
     * updates.
     */
    private var bufferedPercent = 0
    private var completed = false
    private var errored = false

    /**
     * Non-null only while updates are scheduled; nulling it also ends the self-reposting loop,
     * because run() reposts through this field.
     */
    private var progressRunnable: Runnable? = null

    /**
     * Sent in every event as innerAudioContextId and used by the manager to look players up.
     */
    val id: String = id
    // endregion

    interface PositionListener {
        /**
         * Called from notifyTimeUpdate on every update whose currentTime in seconds is at least
         * callbackTime, so it can fire many times.
         */
        fun onReached()
    }

    init {
        // Setup runs in the constructor, so onWaiting, or onError if setup throws, can be
        // dispatched before the caller holds the instance.
        initPlayer()
    }

    // region Private Methods
    private fun initPlayer() {
        // Setup failures are printed and reported as an onError event.
        try {
            // Audio attributes must be set before setDataSource; API 21+ uses AudioAttributes with
            // the legacy music stream, and older versions set the stream type directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val attributes = AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build()
                player.setAudioAttributes(attributes)
            } else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }

            player.setOnInfoListener { mp, what, extra ->
                FinAppTrace.d("InnerAudioContext", "onInfo $mp, $what, $extra")

                // Only buffering start is forwarded; other info codes are just logged.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    notifyWaiting()
                }

                true
            }
            // 加载结束回调，一般开始播放从这里回调
            player.setOnPreparedListener { mp ->
                FinAppTrace.d("InnerAudioContext", "OnPrepared $mp")
                prepared = true

                // The time update goes out first, so the receiver has the duration by the time
                // onCanplay arrives.
                notifyTimeUpdate()
                notifyCanplay()

                // startTime is in seconds; seek() converts it, e.g. 2.5 becomes seekTo(2500).
                if (startTime > 0) {
                    seek(startTime)
                }

                // obeyMuteSwitch starts playback just as autoplay does, unless pause() was called
                // before preparation finished.
                if (autoplay || obeyMuteSwitch) {
                    if (!paused) {
                        startPlayback()
                    }
                }
            }
            // 缓冲的情况
            player.setOnBufferingUpdateListener { mp, percent ->
                FinAppTrace.d("InnerAudioContext", "OnBufferingUpdate $mp, $percent")

                // Only a changed percent emits an update, so repeated reports of the same value
                // send nothing.
                if (bufferedPercent != percent) {
                    bufferedPercent = percent
                    notifyTimeUpdate()
                }
            }
            // 播放结束回调
            player.setOnCompletionListener { mp ->
                FinAppTrace.d("InnerAudioContext", "onCompletion $mp")

                // Makes the next play() prepare the source again instead of resuming.
                completed = true

                stopProgressUpdates()
                notifyEnded()
            }
            // 拖动到指定位置完成
            player.setOnSeekCompleteListener { mp ->
                FinAppTrace.d("InnerAudioContext", "onSeekComplete $mp")
                notifySeeked()
            }
            // 播放错误回调
            player.setOnErrorListener { mp, what, extra ->
                FinAppTrace.e("InnerAudioContext", "onError $mp, $what, $extra")
                errored = true

                stopProgressUpdates()

                // The extra code is checked first for specific causes, and what is used only as a
                // fallback; e.g. what=MEDIA_ERROR_UNKNOWN with extra=MEDIA_ERROR_IO reports 10003.
                when (extra) {
                    MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> notifyError(10004, "MEDIA_ERROR_UNSUPPORTED")
                    MediaPlayer.MEDIA_ERROR_MALFORMED -> notifyError(10004, "MEDIA_ERROR_MALFORMED")
                    MediaPlayer.MEDIA_ERROR_IO -> notifyError(10003, "MEDIA_ERROR_IO")
                    MediaPlayer.MEDIA_ERROR_TIMED_OUT -> notifyError(10001, "MEDIA_ERROR_TIMED_OUT")

                    else -> when (what) {
                        MediaPlayer.MEDIA_ERROR_UNKNOWN -> notifyError(-1, "MEDIA_ERROR_UNKNOWN")
                        MediaPlayer.MEDIA_ERROR_SERVER_DIED -> notifyError(10001, "MEDIA_ERROR_SERVER_DIED")

                        else -> notifyError(-1, "ERROR_UNKNOWN")
                    }
                }

                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener afterwards.
                true
            }

            player.isLooping = looping
            player.setVolume(volume, volume)

            // With an empty src the player stays idle; a later play() with a real src differs from
            // oldSrc and prepares it.
            if (src.isNotEmpty()) {
                player.setDataSource(src)
                player.prepareAsync()


                // onWaiting is sent right after preparation begins and comes before onCanplay.
                notifyWaiting()

                // Playback speed is set only on API 23+; on older versions playbackRate has no
                // effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    player.playbackParams = PlaybackParams().setSpeed(playbackRate)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // errored makes the next play() reset and prepare again.
            errored = true
            notifyError(-1, "ERROR_UNKNOWN")
        }
    }

    /**
     * Does nothing if already playing. Otherwise it marks started, which stop() checks, clears
     * errored, sends onPlay and begins the progress loop; exceptions are only printed, with no
     * event.
     */
    private fun startPlayback() {
        try {
            if (!player.isPlaying) {
                FinAppTrace.d("InnerAudioContext", "start")
                player.start()
                started = true
                errored = false

                notifyPlay()
                startProgressUpdates()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clears every flag except destroyed; play() calls it just before player.reset(), so prepared
     * cannot stay true for a new source.
     */
    private fun resetState() {
        started = false
        paused = false
        stopped = false
        completed = false
        errored = false
        bufferedPercent = 0
        prepared = false
    }

    private fun startProgressUpdates() {
        // Cancelling first means repeated starts never leave two loops posting; it also nulls the
        // field, so a fresh runnable is built below.
        stopProgressUpdates()

        if (progressRunnable == null) {
            progressRunnable = object : Runnable {
                override fun run() {
                    // Ticks while paused or buffering send nothing but keep rescheduling.
                    if (player.isPlaying) {
                        notifyTimeUpdate()
                    }
                    progressRunnable?.let {
                        ThreadUtils.getMainHandler().postDelayed(it, 200L)
                    }
                }
            }
        }
        progressRunnable?.let {
            ThreadUtils.getMainHandler().postDelayed(it, 200L)
        }
    }

    private fun stopProgressUpdates() {
        progressRunnable?.let {
            ThreadUtils.getMainHandler().removeCallbacks(it)
        }
        progressRunnable = null
    }
    // endregion

    // region Notify
    private fun notifyCanplay() {
        dispatchEvent("onCanplay")
    }

    private fun notifyEnded() {
        dispatchEvent("onEnded")
    }

    private fun notifyError(errCode: Int, errMsg: String) {
        dispatchEvent("onError", JSONObject()
                .put("errCode", errCode)
                .put("errMsg", errMsg))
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
        // MediaPlayer reports milliseconds and may return negative values such as an unknown
        // duration; these are clamped to 0, then converted, e.g. 183500 becomes 183.5 seconds.
        val duration = player.duration.coerceAtLeast(0) / 1000f
        val currentTime = player.currentPosition.coerceAtLeast(0) / 1000f
        dispatchEvent("onTimeUpdate", JSONObject().apply {
            this.put("duration", duration)
            this.put("currentTime", currentTime)
            this.put("paused", !player.isPlaying)
            // Buffered seconds equal duration times percent; e.g. 183.5 s at 40 gives 73.4.
            this.put("buffered", duration * (bufferedPercent / 100f))
        })
        // callbackTime is compared as seconds against the float position; e.g. 30 fires on every
        // update from 30.0 s on.
        callbackTime?.let {
            if (currentTime >= it) {
                callback?.onReached()
            }
        }
    }

    private fun notifyWaiting() {
        dispatchEvent("onWaiting")
    }

    /**
     * Every event has the shape {method, data?, innerAudioContextId} and goes out as a string
     * under "onInnerAudio".
     */
    private fun dispatchEvent(method: String, data: JSONObject? = null) {
        val params = JSONObject()
        params.put("method", method)
        data?.let {
            params.put("data", it)
        }
        params.put("innerAudioContextId", id)

        val paramStr = params.toString()
        FinAppTrace.d("InnerAudioContext", "onInnerAudio method:$method params:$paramStr")

        activity.notifyServiceSubscribeHandler("onInnerAudio", paramStr, 0)
    }
    // endregion

    // region Operate
    fun play(
            src: String,
            autoplay: Boolean,
            obeyMuteSwitch: Boolean,
            startTime: Double,
            looping: Boolean,
            volume: Float,
            playbackRate: Float,
            callbackTime: Long?
    ) {
        try {
            // After destroy() the player is released, so any further play is ignored.
            if (destroyed) {
                FinAppTrace.d("InnerAudioContext", "play $destroyed")
                return
            }

            // The old source is kept to detect a change after the fields are overwritten.
            val oldSrc = this.src

            this.autoplay = autoplay
            this.obeyMuteSwitch = obeyMuteSwitch
            this.src = src
            this.startTime = startTime
            this.looping = looping
            this.volume = volume
            this.playbackRate = playbackRate
            this.callbackTime = callbackTime

            // Prepares again when the source changed or the player cannot resume because stop()
            // reset it, it completed or it errored; the prepared listener then applies startTime
            // and autoplay.
            if (src != oldSrc || stopped || completed || errored) {
                when {
                    stopped -> FinAppTrace.d("InnerAudioContext", "play, previous state:stopped")
                    completed -> FinAppTrace.d("InnerAudioContext", "play, previous state:completion)")
                    errored -> FinAppTrace.d("InnerAudioContext", "play, previous state:error")
                    else -> FinAppTrace.d("InnerAudioContext", "play（change src）")
                }

                // Clearing paused here lets the prepared listener auto-start the new source.
                resetState()
                player.reset()
                player.setDataSource(src)
                player.prepareAsync()
                notifyWaiting()
            } else {
                // Same live source: clearing paused resumes now if prepared, or lets the prepared
                // listener start it later.
                paused = false
                if (autoplay || obeyMuteSwitch) {
                    if (prepared) {
                        FinAppTrace.d("InnerAudioContext", "play")
                        startPlayback()
                    }
                }
            }
            // These settings are reapplied in both branches, so every play() call updates them.
            player.isLooping = looping
            player.setVolume(volume, volume)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                player.playbackParams = PlaybackParams().setSpeed(playbackRate)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            errored = true
            notifyError(-1, "ERROR_UNKNOWN")
        }
    }

    fun pause() {
        // The progress loop stops even when the early return below is taken.
        stopProgressUpdates()

        if (paused || stopped || destroyed) {
            return
        }

        // Set even when not yet playing, which keeps a pending preparation from auto-starting.
        paused = true

        try {
            // onPause and the time update are sent only if audio was actually playing.
            if (player.isPlaying) {
                FinAppTrace.d("InnerAudioContext", "pause")
                try {
                    player.pause()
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
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun seek(position: Double) {
        if (stopped || destroyed) {
            return
        }

        FinAppTrace.d("InnerAudioContext", "seekTo ${position}s")

        try {
            // Seconds become truncated milliseconds, e.g. 12.3456 becomes 12345; onSeeked follows
            // from the seek-complete listener.
            player.seekTo((position * 1000).toInt())
            notifySeeking()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stop() {
        stopProgressUpdates()
        if (stopped || destroyed) {
            return
        }

        stopped = true

        try {
            // onStop is sent only if playback was started since the last resetState().
            if (started) {
                FinAppTrace.d("InnerAudioContext", "stop")
                try {
                    player.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                notifyStop()
                notifyTimeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reset returns the player to idle; the stopped flag makes play() set the source again.
        player.reset()
    }

    fun destroy() {
        FinAppTrace.d("InnerAudioContext", "destroy")

        stopProgressUpdates()

        // Set before release so play, pause, seek and stop return early from now on.
        destroyed = true

        try {
            // stop() can throw in states such as idle; it is caught so release() still runs.
            player.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        player.release()
    }
    // endregion
}
