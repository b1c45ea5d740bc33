/*
 * Wraps an Android MediaPlayer behind the IPlayer binder interface. It keeps its own integer
 * playback state and forwards MediaPlayer events to remote listeners. Calls run setDataSource,
 * then prepareAsync or prepareSync, then start, pause, seekTo or stop, and finally release. Every
 * transition goes through changeState, which switches the noisy-audio receiver and audio focus,
 * tells state listeners, refreshes the notification in background mode, and starts or stops the
 * 250 ms progress ticker. Per-source listener lists are rebuilt by setDataSource, while the state,
 * position and background lists live with the proxy. Background mode detaches the surface and
 * shows a notification through NotificationController; leaving it restores the surface and seeks
 * back to the saved position.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.os.RemoteCallbackList
import android.util.Log
import android.view.Surface
import com.syvonix.lib.applet.ext.screen.contains
import com.syvonix.lib.applet.media.video.IOnBackgroundPlaybackListener
import com.syvonix.lib.applet.media.video.IOnBufferingUpdateListener
import com.syvonix.lib.applet.media.video.IOnCompletionListener
import com.syvonix.lib.applet.media.video.IOnErrorListener
import com.syvonix.lib.applet.media.video.IOnInfoListener
import com.syvonix.lib.applet.media.video.IOnPositionChangeCallback
import com.syvonix.lib.applet.media.video.IOnPrepared
import com.syvonix.lib.applet.media.video.IOnPreparedListener
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.OnSeekCompleteListener
import com.syvonix.lib.applet.media.video.OnStateChangeCallback
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import java.lang.ref.WeakReference

/**
 * MediaPlayer 通过binder转发
 */
internal class MediaPlayerProxy(
    private val pageId: Int,
    private val playerId: String,
    private val notificationController: NotificationController
) : IPlayer.Stub() {

    private companion object

    /**
     * Keeps the player only as a weak reference. When a registered remote callback dies, the whole
     * player is released. Once the reference is gone, kill() and broadcastItems() do nothing.
     */
    class PlayerCallbackList<E : IInterface>(player: IPlayer) : RemoteCallbackList<E>() {

        /**
         * Nullable so clearPlayerRef() can drop it entirely; a null field and a collected referent
         * both make isPlayerGone() return true.
         */
        private var playerRef: WeakReference<IPlayer>? = WeakReference(player)

        private fun clearPlayerRef() {
            // Release runs while the reference can still be read. After this, isPlayerGone() stays
            // true for this list.
            playerRef?.get()?.release()
            playerRef?.clear()
            playerRef = null
        }

        fun isPlayerGone(): Boolean {
            return playerRef?.get() == null
        }

        /**
         * A single dead remote callback releases the player, not just that one registration.
         */
        override fun onCallbackDied(callback: E) {
            super.onCallbackDied(callback)
            Log.v("MediaPlayerProxy", "MyRemoteCallbackList.onCallbackDied")
            clearPlayerRef()
        }

        override fun kill() {
            // Once the player is gone, this list has already been killed or has lost a callback,
            // so super.kill() and the release inside clearPlayerRef() are not repeated.
            if (isPlayerGone()) return
            super.kill()
            clearPlayerRef()
        }

        fun broadcastItems(item: (E) -> Unit) {
            if (isPlayerGone()) return
            // beginBroadcast() and finishBroadcast() must be paired. Each item's exception is
            // caught so the remaining callbacks still run and finishBroadcast() is always reached.
            val n = beginBroadcast()
            for (i in 0 until n) {
                try {
                    item(getBroadcastItem(i))
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
            finishBroadcast()
        }
    }

    /**
     * One instance is registered as all six MediaPlayer listeners in setDataSource(); each event
     * is forwarded to the matching remote list, which stays null until createCallbacks() runs.
     */
    private inner class PlayerListeners : MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

        var preparedCallbacks: PlayerCallbackList<IOnPreparedListener>? = null
        var infoCallbacks: PlayerCallbackList<IOnInfoListener>? = null
        var bufferingCallbacks: PlayerCallbackList<IOnBufferingUpdateListener>? = null
        var seekCompleteCallbacks: PlayerCallbackList<OnSeekCompleteListener>? = null
        var completionCallbacks: PlayerCallbackList<IOnCompletionListener>? = null
        var errorCallbacks: PlayerCallbackList<IOnErrorListener>? = null

        /**
         * Each setDataSource() call builds fresh, empty lists, so per-source listeners must be
         * registered after it.
         */
        fun createCallbacks() {
            preparedCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
            infoCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
            bufferingCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
            seekCompleteCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
            completionCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
            errorCallbacks = PlayerCallbackList(this@MediaPlayerProxy)
        }

        /**
         * Nulling each list after kill() makes later setOn...Listener calls drop their listener
         * instead of registering it on a dead list.
         */
        fun clearCallbacks() {
            preparedCallbacks?.kill()
            preparedCallbacks = null
            infoCallbacks?.kill()
            infoCallbacks = null
            bufferingCallbacks?.kill()
            bufferingCallbacks = null
            seekCompleteCallbacks?.kill()
            seekCompleteCallbacks = null
            completionCallbacks?.kill()
            completionCallbacks = null
            errorCallbacks?.kill()
            errorCallbacks = null
        }

        /**
         * The one-shot IOnPrepared from prepareAsync(callback) is cleared after use, so it fires
         * once per prepare, while registered IOnPreparedListener callbacks fire on every prepare.
         */
        override fun onPrepared(mp: MediaPlayer?) {
            changeState(3)
            preparedListener?.onPrepared()
            preparedListener = null
            preparedCallbacks?.broadcastItems { it.onPlayerPrepared(this@MediaPlayerProxy) }
        }

        override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            infoCallbacks?.broadcastItems { it.onInfo(this@MediaPlayerProxy, what, extra) }
            // Returning true tells MediaPlayer the info event was handled.
            return true
        }

        override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
            bufferingCallbacks?.broadcastItems {
                it.onBufferingUpdate(
                    this@MediaPlayerProxy,
                    percent
                )
            }
        }

        override fun onSeekComplete(mp: MediaPlayer?) {
            seekCompleteCallbacks?.broadcastItems { it.onSeekComplete(this@MediaPlayerProxy) }
        }

        override fun onCompletion(mp: MediaPlayer?) {
            // With looping on, changeState(7) may already seek to 0 and restart playback before
            // completion listeners receive the event.
            changeState(7)
            completionCallbacks?.broadcastItems { it.onCompletion(this@MediaPlayerProxy) }
        }

        override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            Log.v("MediaPlayerProxy", "onError(what=$what, extra=$extra)")
            // The MediaPlayer is released first, so later reads such as getCurrentPosition() see a
            // null player. The error lists are still alive, so listeners are notified after the
            // state becomes -1.
            releasePlayer()
            changeState(-1)
            errorCallbacks?.broadcastItems { it.onError(this@MediaPlayerProxy, what, extra) }
            // Returning true marks the error as handled, so MediaPlayer does not follow it with
            // onCompletion.
            return true
        }
    }

    private var player: MediaPlayer? = null //所有player的读取及创建必须通过此变量
    // 状态: 0 空闲, 1 已设置数据源, 2 准备中, 3 已准备, 4 播放中, 5 暂停, 6 停止, 7 播放完成, 8 已释放, -1 出错
    var state: Int = 0
    /**
     * These lists live as long as the proxy, unlike the per-source lists in listeners. Only
     * release() kills them.
     */
    private val stateCallbacks = PlayerCallbackList<OnStateChangeCallback>(this)
    private val progressCallbacks = PlayerCallbackList<IOnPositionChangeCallback>(this)
    /**
     * Bound to the main looper, so every ticker run and position broadcast from it happens on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set when a ticker run is posted and cleared to stop it; run() checks it, so a run that is
     * already queued exits without reposting.
     */
    private var tickerScheduled = false
    private val progressTicker = ProgressTicker()
    private var looping = false
    private var speed = 1F
    private var muted = false
    private var inBackground = false
    private var preparedListener: IOnPrepared? = null
    private val listeners = PlayerListeners()
    private val backgroundCallbacks =
        PlayerCallbackList<IOnBackgroundPlaybackListener>(this)

    /**
     * Creates the MediaPlayer lazily. changeState(0) runs before the field is set, and it returns
     * at once when the state is already 0. From API 24 audio attributes are used; below that the
     * legacy music stream type is set.
     */
    private fun ensurePlayer(): MediaPlayer = player ?: MediaPlayer().apply {
        changeState(0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
        } else {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
        player = this
    }

    /**
     * Used when the configured duration is reached. It moves to state 7, so changeState either
     * loops back to 0 or sends the final position, as on natural completion.
     */
    private fun pausePlayer() {
        player?.apply {
            pause()
            stopProgressTicker()
            changeState(7)
        }
    }

    /**
     * Nulling the field lets ensurePlayer() build a new MediaPlayer on the next setDataSource() or
     * setSurface().
     */
    private fun releasePlayer() {
        player?.let {
            it.release()
            player = null
        }
    }

    /**
     * Runs every 250 ms while playing and sends position updates. It also enforces the duration
     * given to setPlaybackInfo as an end point.
     */
    private inner class ProgressTicker : Runnable {
        override fun run() {
            if (!tickerScheduled) {
                handler.removeCallbacks(this)
                return
            }
            val position = getCurrentPosition()
            // This is the duration passed to setPlaybackInfo, not the player's own length. With
            // duration 30000 and position 12000 the ticker broadcasts and reposts; at position
            // 30000 it calls pausePlayer(). With duration 0, ticking never ends on its own.
            val duration = duration
            if (duration < 1 || position < duration) {
                // In these states it returns without reposting, so ticking ends until the next
                // start schedules it again.
                if (contains(state, 0, 1, 2, -1)) {
                    tickerScheduled = false
                    return
                }
                progressCallbacks.broadcastItems { it.onPositionChange(this@MediaPlayerProxy, getCurrentPosition(), getTotalDuration()) }
                handler.postDelayed(this, 250)
                return
            }
            // 达到设置的时长时按播放完成处理
            pausePlayer()
        }
    }

    /**
     * The first run comes 250 ms later. Repeated calls while scheduled do not queue extra runs.
     */
    private fun startProgressTicker() {
        if (!tickerScheduled) {
            tickerScheduled = true
            handler.postDelayed(progressTicker, 250)
        }
    }

    private fun stopProgressTicker() {
        if (tickerScheduled) {
            tickerScheduled = false
            handler.removeCallbacks(progressTicker)
        }
    }

    /**
     * 播放时注册 audio noisy 广播
     */
    private inner class NoisyReceiver : BroadcastReceiver() {

        /**
         * Tracks whether the receiver is registered, so setRegistered() never registers twice or
         * unregisters an unregistered receiver.
         */
        private var registered: Boolean = false

        /**
         * Synchronized so the flag check and the register or unregister call happen together.
         */
        @Synchronized
        fun setRegistered(registerOrUnregister: Boolean) {
            if (this.registered == registerOrUnregister) return
            if (registerOrUnregister) {
                notificationController.getContext().registerReceiver(this, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            } else {
                notificationController.getContext().unregisterReceiver(this)
            }
            registered = registerOrUnregister
        }

        override fun onReceive(context: Context?, intent: Intent?) {}
    }

    private val noisyReceiver = NoisyReceiver()

    /**
     * Used by changeState() to request focus on entering state 4 and to abandon it on every other
     * state.
     */
    private val audioManager = notificationController.getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * On transient focus loss it mutes the player instead of pausing it, and on gain it unmutes.
     * The paused flag ensures it only unmutes what it muted itself.
     */
    private val focusListener = object : AudioManager.OnAudioFocusChangeListener {

        private var paused = false

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> {
                    Log.v("MediaPlayerProxy", "AUDIOFOCUS_LOSS");
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    Log.v("MediaPlayerProxy", "AUDIOFOCUS_LOSS_TRANSIENT");
                    pauseForFocus()
                }
                AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    resumeForFocus()
                    Log.v("MediaPlayerProxy", "AUDIOFOCUS_GAIN");
                }
            }
        }

        fun pauseForFocus() {
            if (!paused) {
                // setMuted also overwrites the stored muted flag, so isMuted() reports true during
                // a transient focus loss.
                setMuted(true)
                paused = true
            }
        }

        fun resumeForFocus() {
            if (paused) {
                setMuted(false)
                paused = false
            }
        }

    }

    /**
     * Title and coverBitmap are handed to the notification when background playback starts.
     */
    private var title: String? = null
    private var coverBitmap: Bitmap? = null
    /**
     * Optional end point in milliseconds; values of 0 or below mean none. It caps
     * getTotalDuration() and is checked by the ticker.
     */
    private var duration = 0
    /**
     * Kept even in background mode so stopBackgroundPlayback() can reattach it.
     */
    private var surface: Surface? = null
    /**
     * Remembered only when it reached the player; restartPlayback() returns early while it is
     * null.
     */
    private var dataSource: String? = null

    private fun changeState(newState: Int) {
        // A repeated state causes no receiver, focus or listener work, so duplicate transitions
        // are silent.
        if (state == newState) return
        noisyReceiver.setRegistered(newState == 4)
        if (newState == 4) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        } else {
            audioManager.abandonAudioFocus(focusListener)
        }
        state = newState
        stateCallbacks.broadcastItems {
            it.onStateChange(this@MediaPlayerProxy, newState)
        }
        // Runs after the state listeners, so the notification refresh sees the new state.
        if (inBackground) applyStateEffects(state)
        when (newState) {
            -1 -> stopProgressTicker()
            1 -> {
                // A new source re-applies the stored speed, looping and mute values to the current
                // player.
                setSpeed(this.speed)
                setLooping(looping)
                setMuted(muted)
            }
            4 -> {
                // Undoes a focus mute left from an earlier transient loss whenever playback starts
                // again.
                focusListener.resumeForFocus()
                startProgressTicker()
            }
            5, 6, 8 -> stopProgressTicker()

            7 -> {
                // Looping only restarts here when a configured duration exists, that is when
                // pausePlayer() ended playback. seekTo is allowed in state 7, and start() moves to
                // state 4.
                if (looping) {
                    if (duration > 0) {
                        seekTo(0)
                        start()
                    }
                } else {
                    // Sends position equal to total, so listeners see the end reached before the
                    // ticker stops.
                    progressCallbacks.broadcastItems { it.onPositionChange(this@MediaPlayerProxy, getTotalDuration(), getTotalDuration()) }
                    stopProgressTicker()
                }
            }
        }
    }

    /**
     * The cover loads asynchronously, so a notification shown before it finishes has no cover. A
     * failed load keeps any previous bitmap.
     */
    override fun setPlaybackInfo(title: String?, cover: String?, duration: Int) {
        Log.v("MediaPlayerProxy", "setPlaybackInfo title=$title cover=$cover duration=$duration")
        this.title = title
        this.duration = duration
        if (cover != null) {
            ImageLoader.get(notificationController.getContext()).load(cover, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    coverBitmap = bitmap
                    Log.v("MediaPlayerProxy", "setPlaybackInfo onLoadSuccess")
                }

                override fun onLoadFailure() {
                    Log.v("MediaPlayerProxy", "setPlaybackInfo onLoadFailure")
                }
            })
        }
    }

    /**
     * The URL is passed to the player only in state 0. In every state the listener lists are
     * rebuilt, the six listeners are set, and the state becomes 1.
     */
    override fun setDataSource(url: String?) {
        Log.v("MediaPlayerProxy", "setDataSource")
        ensurePlayer().apply {
            if (state == 0) {
                setDataSource(url)
                dataSource = url
            }
            listeners.createCallbacks()
            setOnPreparedListener(listeners)
            setOnInfoListener(listeners)
            setOnBufferingUpdateListener(listeners)
            setOnSeekCompleteListener(listeners)
            setOnCompletionListener(listeners)
            setOnErrorListener(listeners)
            changeState(1)
        }
    }

    override fun setSurface(surface: Surface?) {
        Log.v("MediaPlayerProxy", "setSurface")
        // In background mode the surface is only stored; stopBackgroundPlayback() attaches it
        // later.
        if (!inBackground) {
            ensurePlayer().apply {
                setSurface(surface)
            }
        }
        this.surface = surface
    }

    override fun getPlaybackState(): Int = state

    override fun getVideoWidth(): Int {
        // Returns 0 in the error state or when there is no player.
        return if (state == -1) 0
        else player?.videoWidth ?: 0
    }

    override fun getPageId(): Int = pageId

    override fun getTotalDuration(): Int {
        // Returns 0 until prepared or after an error. With a configured duration of 20000 and a
        // player length of 60000 it returns 20000. After release() the configured value is -1, so
        // the cap is skipped.
        if (contains(state, 0, 1, 2, -1)) return 0
        var playerDuration = try {
            player?.duration ?: 0
        } catch (e: Throwable) {
            e.printStackTrace()
            0
        }
        // 设置了时长时取较小值
        if (duration > 0) playerDuration = minOf(duration, playerDuration)
        return playerDuration
    }

    override fun getSpeed(): Float {
        Log.v("MediaPlayerProxy", "getPlaybackSpeed")
        // playbackParams exists from API 23; below that, and when there is no player, 1 is
        // reported.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player?.playbackParams?.speed ?: 1f
        } else 1f
    }

    override fun setSpeed(speed: Float) {
        // Stored before the version and state checks, so changeState(1) can apply it to a later
        // source.
        this.speed = speed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (state !in arrayOf(0, 6)) {
                (player?.playbackParams)?.let { params ->
                    params.speed = speed
                    player?.playbackParams = params
                }
            }
        }
    }

    /**
     * Read on every ticker run; any exception from the player yields 0 instead of propagating.
     */
    override fun getCurrentPosition(): Int =
            if (state == -1) 0
            else try {
                player?.currentPosition ?: 0
            } catch (e: Throwable) {
                Log.v("MediaPlayerProxy", "getCurrentPosition exception thread=${Thread.currentThread().name}")
                e.printStackTrace()
                0
            }

    override fun getPlayerId(): String = playerId

    override fun isPlaying(): Boolean {
        Log.v("MediaPlayerProxy", "isPlaying $state")
        return if (state == -1) false
        else player?.isPlaying ?: false
    }

    override fun seekTo(msec: Int) {
        Log.v("MediaPlayerProxy", "seekTo $state")
        // Ignored before preparation, when stopped and after an error. From API 28 SEEK_CLOSEST
        // seeks to the nearest frame, and position listeners get an update right away.
        if (contains(state, 0, 1, 6, -1)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            player?.seekTo(msec.toLong(), MediaPlayer.SEEK_CLOSEST)
        } else {
            player?.seekTo(msec)
        }
        progressCallbacks.broadcastItems { it.onPositionChange(this@MediaPlayerProxy, getCurrentPosition(), getTotalDuration()) }
    }

    /**
     * Blocks until the player is prepared. It acts only in state 1 or 6, and returns when an async
     * prepare is already running.
     */
    override fun prepareSync() {
        if (state == 2) return
        player?.apply {
            if (contains(state, 1, 6)) {
                this.prepare()
                changeState(3)
            }
        }
    }

    override fun pause() {
        player?.apply {
            // Only states 4, 5 and 7 reach MediaPlayer.pause().
            if (contains(state, 0, 1, 2, 3, 6, -1)) return
            this.pause()
            changeState(5)
        }
    }

    override fun prepareAsync() {
        prepareAsync(null)
    }

    override fun stop() {
        player?.run {
            // Acts only on a prepared player: states 3, 4, 5 and 7, plus 6 again.
            if (contains(state, 0, 1, 2, -1)) return
            this.stop()
            changeState(6)
        }
    }

    override fun isLooping(): Boolean {
        Log.v("MediaPlayerProxy", "isLooping $state")
        return player?.isLooping ?: false
    }

    override fun start() {
        Log.v("MediaPlayerProxy", "start state=$state")
        player?.apply {
            // Rewinds a completed player first, since seekTo accepts state 7. Starting is allowed
            // from 3, 4, 5 and 7.
            if (state == 7) seekTo(0)
            if (contains(state, 0, 1, 2, 6, -1)) return
            this.start()
            changeState(4)
        }
    }

    override fun release() {
        // A second release() returns here.
        if (player == null) return
        // The player is nulled before the kill() calls below. When kill() re-enters release()
        // through clearPlayerRef(), that call ends at the null check.
        releasePlayer()
        changeState(8)
        title = null
        // Set to -1 so the cap in getTotalDuration() and the end check in the ticker no longer
        // apply.
        duration = -1
        coverBitmap = null
        dataSource = null
        surface = null
        listeners.clearCallbacks()
        stateCallbacks.kill()
        progressCallbacks.kill()
        // In background mode the proxy also removes itself from the controller, in addition to
        // hiding the notification.
        if (inBackground) {
            notificationController.hideNotification(this)
            notificationController.removePlayer(this)
        }
    }

    override fun setVolume(left: Float, right: Float) {
        Log.v("MediaPlayerProxy", "setVolume")
        // Volume changes are skipped in the error state, although setMuted still records its flag.
        if (state == -1) {
            return
        }
        player?.setVolume(left, right)
    }

    override fun setLooping(looping: Boolean) {
        Log.v("MediaPlayerProxy", "setLooping $state")
        if (state == -1) return
        // Stored so changeState(1) can re-apply it to a later source, and read by changeState(7).
        this.looping = looping
        player?.apply {
            this.isLooping = looping
        }
    }

    override fun isPaused() = state == 5

    /**
     * Drives the player back to playing by recursion through the states. For example 6 resets to
     * 0, setDataSource moves to 1, the prepare callback calls back at 3, and start() plays. States
     * 2, 4, 5, 7, 8 and -1 do nothing.
     */
    fun restartPlayback() {
        val dataSource = dataSource ?: return
        when (state) {
            0 -> {
                setDataSource(dataSource)
                restartPlayback()
            }
            1 -> prepareAsync(object : IOnPrepared.Stub() {
                override fun onPrepared() {
                    restartPlayback()
                }
            })
            3 -> start()
            6 -> {
                reset()
                restartPlayback()
            }
        }
    }

    override fun prepareAsync(callback: IOnPrepared?) {
        // While a prepare is running, only the one-shot callback is replaced, so just the last one
        // given is called.
        if (state == 2) {
            preparedListener = callback
            return
        }
        player?.apply {
            // Async preparation starts only from 1 or 6. The callback is saved before
            // prepareAsync() so onPrepared always finds it.
            if (!contains(state, 1, 6)) return
            preparedListener = callback
            prepareAsync()
            changeState(2)
        }
    }

    override fun setOnPreparedListener(callback: IOnPreparedListener?) {
        // Dropped while the lists are null, that is before setDataSource() and after release().
        listeners.preparedCallbacks?.register(callback)
    }

    override fun setOnErrorListener(listener: IOnErrorListener?) {
        // These per-source lists exist between setDataSource() and release(), and each
        // setDataSource() replaces them.
        listeners.errorCallbacks?.register(listener)
    }

    override fun setOnSeekListener(listener: OnSeekCompleteListener?) {
        listeners.seekCompleteCallbacks?.register(listener)
    }

    override fun setOnCompletionListener(listener: IOnCompletionListener?) {
        listeners.completionCallbacks?.register(listener)
    }

    override fun setOnBufferingListener(listener: IOnBufferingUpdateListener?) {
        listeners.bufferingCallbacks?.register(listener)
    }

    override fun setOnInfoListener(listener: IOnInfoListener?) {
        listeners.infoCallbacks?.register(listener)
    }

    override fun setOnStateListener(listener: OnStateChangeCallback?) {
        // This list and the position and background lists exist from construction, so they accept
        // listeners at any time.
        stateCallbacks.register(listener)
    }

    override fun setOnPositionChangeListener(listener: IOnPositionChangeCallback?) {
        progressCallbacks.register(listener)
    }

    override fun setOnBackgroundPlaybackListener(listener: IOnBackgroundPlaybackListener?) {
        backgroundCallbacks.register(listener)
    }

    override fun reset() {
        player?.apply {
            reset()
            // Returning to state 0 makes the next setDataSource() pass its URL to the player.
            changeState(0)
        }
    }

    override fun getVideoHeight(): Int {
        return if (state == -1) 0
        else player?.videoHeight ?: 0
    }

    private fun startBackgroundPlayback() {
        Log.v("MediaPlayerProxy", "startBackgroundPlayback")
        // Needs a player. The surface is detached so audio keeps playing without video output,
        // then the notification is shown with the current title and cover.
        player?.apply {
            setSurface(null)
            notificationController.showNotification(
                this@MediaPlayerProxy,
                title,
                coverBitmap
            )
            inBackground = true
            backgroundCallbacks.broadcastItems { it.onBackgroundPlaybackChanged(this@MediaPlayerProxy, inBackground) }
        }
    }

    private fun stopBackgroundPlayback() {
        player?.apply {
            // The position is read before the surface is reattached, then restored through the
            // proxy's seekTo, which ignores states 0, 1, 6 and -1.
            val position = currentPosition
            setSurface(surface)
            this@MediaPlayerProxy.seekTo(position)
            notificationController.hideNotification(this@MediaPlayerProxy)
            inBackground = false
            backgroundCallbacks.broadcastItems { it.onBackgroundPlaybackChanged(this@MediaPlayerProxy, inBackground) }
        }
    }

    override fun enterBackgroundPlayback() {
        // This call switches to background playback and keeps the player. exitBackgroundPlayback() switches back.
        if (inBackground) return
        startBackgroundPlayback()
    }

    override fun isBackgroundPlayback(): Boolean = inBackground

    override fun exitBackgroundPlayback() {
        if (!inBackground) return
        stopBackgroundPlayback()
    }

    /**
     * Keeps the notification in line with the state: an error leaves background mode, playback
     * changes refresh the notification, and release hides it.
     */
    private fun applyStateEffects(state: Int) {
        if (!inBackground) return
        when (state) {
            -1 -> {
                exitBackgroundPlayback()
            }
            4,
            5,
            6,
            7 -> {
                //state changed
                notificationController.refreshNotification(this)
            }
            8 -> {
                notificationController.hideNotification(this)
            }
            else -> {
                //ignore
            }
        }
    }

    override fun isMuted(): Boolean {
        Log.v("MediaPlayerProxy", "isMuted")
        return muted
    }

    override fun setMuted(muted: Boolean) {
        Log.v("MediaPlayerProxy", "setMuted")
        // Muting sets both channels to 0; unmuting restores full volume 1, not any earlier custom
        // volume.
        val volume = if (muted) 0f else 1f
        setVolume(volume, volume)
        this.muted = muted
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other is MediaPlayerProxy) {
            // getPageId() returns pageId and getPlayerId() returns playerId, so equality uses
            // the same two fields as hashCode().
            return pageId == other.getPageId() && playerId == other.getPlayerId()
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals(), so equal proxies hash alike.
        return 31 * pageId + playerId.hashCode()
    }
}
