/*
 * Adapts the platform MediaPlayer to the AbsFinMediaPlayer contract by sending each command to one
 * owned MediaPlayer. Errors from those commands are reported through playerListener.onError,
 * mostly with codes 0 and 0, instead of being thrown. The object registers itself for all platform
 * callbacks during construction and forwards each event to playerListener with itself as the
 * source. It also caches the buffering percentage from those callbacks. release() detaches the
 * callbacks before stopping and releasing, and the underlying player cannot be used after that.
 */
package com.syvonix.lib.applet.media.video.server.system

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnInfoListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener
import android.media.MediaPlayer.OnVideoSizeChangedListener
import android.net.Uri
import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder

import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayer

class AndroidMediaPlayer : AbsFinMediaPlayer(),
    OnErrorListener,
    OnCompletionListener,
    OnInfoListener,
    OnBufferingUpdateListener,
    OnPreparedListener,
    OnVideoSizeChangedListener,
    OnSeekCompleteListener {

    /**
     * The single platform player owned by this instance; every override acts on it.
     */
    private val player: MediaPlayer = MediaPlayer()
    /**
     * Stays 0 until the first buffering callback. reset() sets it back to 0.
     */
    private var bufferedPercent = 0

    /**
     * Listeners are attached at construction, so callbacks from any later prepare or playback
     * reach this object.
     */
    init {
        setOptions()
        attachListeners(this)
    }

    /**
     * Called from init; applies no options here.
     */
    override fun setOptions() {
    }

    override fun getTag(): String {
        return "MediaPlayer"
    }

    /**
     * The path is parsed as a Uri and the headers are passed through unchanged. Any exception is
     * reported as onError(0, 0, message) and the source stays unset.
     */
    override fun setDataSource(context: Context, path: String?, headers: Map<String, String>?) {
        try {
            player.setDataSource(context, Uri.parse(path), headers)
        } catch (e: Exception) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun setDataSource(fd: AssetFileDescriptor?) {
        // A null descriptor is reported as an error instead of being set. Only the window from
        // startOffset for length bytes of the file is read.
        fd?.also {
            try {
                player.setDataSource(
                    it.fileDescriptor,
                    it.startOffset,
                    it.length
                )
            } catch (e: Exception) {
                playerListener?.onError(this, 0, 0, e.localizedMessage)
            }
        } ?: playerListener?.onError(this, 0, 0, "AssetFileDescriptor object is null")
    }

    /**
     * Only IllegalStateException (calling in the wrong player state) is caught and reported; other
     * exceptions propagate.
     */
    override fun start() {
        try {
            player.start()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun pause() {
        try {
            player.pause()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun stop() {
        try {
            player.stop()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    /**
     * Prepares synchronously. Because it catches any Exception, an IOException from an unreadable
     * source is also reported rather than thrown.
     */
    override fun prepare() {
        try {
            player.prepare()
        } catch (e: Exception) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    /**
     * Returns at once; readiness arrives later through onPrepared below.
     */
    override fun prepareAsync() {
        try {
            player.prepareAsync()
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun reset() {
        player.reset()
        // Clearing the cache means getBufferedPercentage() reads 0 until the next source reports
        // buffering.
        bufferedPercent = 0
    }

    override fun isPlaying(): Boolean {
        return player.isPlaying
    }

    /**
     * On API 26 and later, SEEK_CLOSEST moves to the frame nearest the time. Older levels take int
     * milliseconds, and toInt() wraps any value beyond Int.MAX_VALUE.
     */
    override fun seekTo(time: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                player.seekTo(time, MediaPlayer.SEEK_CLOSEST)
            } else {
                player.seekTo(time.toInt())
            }
        } catch (e: IllegalStateException) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    /**
     * Listeners are cleared first, so platform callbacks are not forwarded during teardown. A
     * failing stop() still calls playerListener.onError directly from its catch.
     */
    override fun release() {
        attachListeners(null)
        stop()
        player.release()
    }

    override fun getCurrentPosition(): Int {
        return player.currentPosition
    }

    override fun getDuration(): Int {
        return player.duration
    }

    /**
     * Last value from onBufferingUpdate, or 0 before the first callback and after reset().
     */
    override fun getBufferedPercentage(): Int {
        return bufferedPercent
    }


    override fun setSurface(surface: Surface?) {
        try {
            player.setSurface(surface)
        } catch (e: Exception) {
            e.printStackTrace()
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun setDisplay(holder: SurfaceHolder?) {
        try {
            player.setDisplay(holder)
        } catch (e: Exception) {
            playerListener?.onError(this, 0, 0, e.localizedMessage)
        }
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        player.setVolume(leftVolume, rightVolume)
    }

    override fun setLooping(isLooping: Boolean) {
        player.isLooping = isLooping
    }

    override fun isLooping(): Boolean {
        return player.isLooping
    }

    /**
     * Does nothing below API 23. It copies the current playback params with the new speed and
     * writes them back. A failure is reported with codes -1 and -1.
     */
    override fun setSpeed(speed: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                player.playbackParams = player.playbackParams.setSpeed(speed)
            } catch (e: Exception) {
                playerListener?.onError(this, -1, -1, e.localizedMessage)
            }
        }
    }

    /**
     * Falls back to 1f below API 23, when reading the params throws, or when the stored speed
     * reads 0.
     */
    override fun getSpeed(): Float {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val speed = player.playbackParams.speed
                if (speed != 0f)
                    return speed
            } catch (e: Exception) {
                return 1f
            }
        }
        return 1f
    }

    /**
     * No TCP speed is measured here; always 0.
     */
    override fun getTcpSpeed(): Long {
        return 0L
    }

    override fun getVideoWidth(): Int {
        return player.videoWidth
    }

    override fun getVideoHeight(): Int {
        return player.videoHeight
    }

    override fun setAudioAttributes(attributes: AudioAttributes) {
        // Ignored below API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(attributes)
        }
    }

    override fun setAudioStreamType(streamType: Int) {
        @Suppress("DEPRECATION")
        player.setAudioStreamType(streamType)
    }

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
        bufferedPercent = percent
        playerListener?.onBufferingUpdate(this, percent)
    }

    override fun onCompletion(mp: MediaPlayer?) {
        playerListener?.onCompletion(this)
    }

    /**
     * Returning true marks the error as handled, so the platform does not also call onCompletion.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        playerListener?.onError(this, what, extra)
        return true
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        playerListener?.onInfo(this, what, extra)
        return true
    }

    override fun onPrepared(mp: MediaPlayer?) {
        // The prepared event is forwarded before the synthetic rendering-start below, so listeners
        // see it first.
        playerListener?.onPrepared(this)
        // Audio-only sources never report rendering start, so signal it here
        if (!hasVideoTrack()) {
            playerListener?.onInfo(this, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0)
        }
    }

    override fun onSeekComplete(mp: MediaPlayer?) {
        playerListener?.onSeekComplete(this)
    }

    /**
     * Reads the size from mp, not from the parameters. A width or height of 0 (size unknown or no
     * video) is not forwarded.
     */
    override fun onVideoSizeChanged(mp: MediaPlayer, width: Int, height: Int) {
        val videoWidth = mp.videoWidth
        val videoHeight = mp.videoHeight
        if (videoWidth != 0 && videoHeight != 0) {
            playerListener?.onVideoSizeChanged(videoWidth, videoHeight)
        }
    }

    /**
     * True only when a track of video type is found. If trackInfo throws, the source is treated as
     * having no video, which makes onPrepared send the synthetic rendering-start.
     */
    private fun hasVideoTrack(): Boolean {
        return try {
            player.trackInfo.find {
                it.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO
            }?.run {
                true
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Passing this routes all seven callbacks here; passing null clears them all.
     */
    private fun attachListeners(listener: AndroidMediaPlayer?) {
        player.setOnBufferingUpdateListener(listener)
        player.setOnCompletionListener(listener)
        player.setOnErrorListener(listener)
        player.setOnInfoListener(listener)
        player.setOnPreparedListener(listener)
        player.setOnSeekCompleteListener(listener)
        player.setOnVideoSizeChangedListener(listener)
    }

    companion object {

    }
}
