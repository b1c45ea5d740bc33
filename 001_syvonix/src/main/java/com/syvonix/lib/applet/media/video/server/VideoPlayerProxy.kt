/*
 * Wraps one AbsFinMediaPlayer behind the IPlayer stub and keeps its own integer state machine,
 * which each public call checks before forwarding to the player. setState is the only place state
 * changes: it registers or unregisters the noisy-audio receiver, requests or abandons audio focus,
 * notifies the TimeListener list, refreshes the notification in background mode and starts or
 * stops a 250 ms position ticker. The usual order is setDataSourceUrl (IDLE to INITIALIZED), then
 * prepare or setStateListener (to PREPARED or PREPARING), then start. PlayerEventDispatcher turns
 * the player's own callbacks into state changes and broadcasts to remote listeners. destroy and
 * attachSurface switch background mode by detaching and reattaching the Surface, and release drops
 * the player, the options and the callback lists.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.os.RemoteCallbackList
import android.util.Patterns
import android.view.Surface
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.media.video.BufferListener
import com.syvonix.lib.applet.media.video.CompletionListener
import com.syvonix.lib.applet.media.video.ErrorListener
import com.syvonix.lib.applet.media.video.FrameListener
import com.syvonix.lib.applet.media.video.IPlayer
import com.syvonix.lib.applet.media.video.InfoListener
import com.syvonix.lib.applet.media.video.PlayerEnv
import com.syvonix.lib.applet.media.video.ProgressListener
import com.syvonix.lib.applet.media.video.SeekListener
import com.syvonix.lib.applet.media.video.StateListener
import com.syvonix.lib.applet.media.video.TimeListener
import com.syvonix.lib.applet.media.video.VideoSizeListener
import com.syvonix.lib.applet.ui.StringUtils
import com.syvonix.lib.applet.ui.containsElement
import com.syvonix.lib.applet.utils.FileDownloader
import com.syvonix.lib.applet.utils.Md5Utils
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.min

/**
 * 播放器代理类
 */
internal class VideoPlayerProxy(
    private val currentPosition: Int,
    private val playerId: String,
    private val apm: NotificationController
) : IPlayer.PlayerStub() {

    /**
     * Created lazily by ensureMediaPlayer and set to null by releasePlayer, so most methods return
     * early while it is null.
     */
    private var mediaPlayer: AbsFinMediaPlayer? = null
    /**
     * lateinit and set only once by setDataSource; setOption reads imagePath from it for web URLs,
     * so that path throws UninitializedPropertyAccessException if setDataSource has not run.
     */
    private lateinit var playerEnv: PlayerEnv

    /**
     * Holds one of the STATE_ constants and is assigned only inside setState.
     */
    private var state: Int = STATE_IDLE
    /**
     * Filled through setTimeListener; setState calls onStateChanged on each entry for every real
     * state change.
     */
    private val stateCallbacks = WeakCallbackList<TimeListener>(this)
    /**
     * Filled through setProgressListener and fed by PositionUpdater, seekTo and the non-looping
     * COMPLETED branch of setState.
     */
    private val positionCallbacks = WeakCallbackList<ProgressListener>(this)
    /**
     * Main-looper handler on which PositionUpdater is posted and re-posted.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Guards against posting the runnable twice; PositionUpdater stops itself when it finds this
     * false.
     */
    private var positionRunning: Boolean = false
    private val positionRunnable = PositionUpdater(this)

    /**
     * looping, muted and speed are cached here so setState can reapply them to a freshly created
     * player on INITIALIZED.
     */
    private var looping: Boolean = false
    private var muted: Boolean = false
    private var speed: Float = 1.0F

    /**
     * True between destroy and attachSurface; while set, setSurface2 is ignored and state changes
     * drive the notification.
     */
    @Volatile
    private var backgroundPlayback: Boolean = false

    /**
     * One-shot listener stored by setStateListener, invoked and cleared in
     * PlayerEventDispatcher.onPrepared.
     */
    private var preparedCallback: StateListener? = null
    private val eventDispatcher = PlayerEventDispatcher(this)
    /**
     * Filled through setFrameListener and notified whenever destroy or attachSurface flips
     * background mode.
     */
    private val backgroundCallbacks = WeakCallbackList<FrameListener>(this)

    /**
     * Registered only while the state is PLAYING, driven from setState.
     */
    private val noisyReceiver = object : BroadcastReceiver() {

        private var registered: Boolean = false

        // Synchronized and idempotent: a call with the current value returns at once, so the
        // receiver is never unregistered twice, which Android rejects with
        // IllegalArgumentException.
        @Synchronized
        fun setRegistered(register: Boolean) {
            if (registered == register) {
                return
            }
            if (register) {
                apm.context.registerReceiver(this, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            } else {
                apm.context.unregisterReceiver(this)
            }
            registered = register
        }

        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }
    private val audioManager: AudioManager =
        apm.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Mutes on transient focus loss and unmutes on gain; focusMuted records that focus caused the
     * mute, so a mute set by the user is not undone here.
     */
    private val audioFocusListener = object : AudioManager.OnAudioFocusChangeListener {

        private var focusMuted: Boolean = false

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    mute()
                }
                AudioManager.AUDIOFOCUS_GAIN,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    unmute()
                }
            }
        }

        // Skips when already muted, by the user or by focus, so a later unmute restores only a
        // mute this listener applied.
        fun mute() {
            if (focusMuted || muted) {
                return
            }
            setMuted(true)
            focusMuted = true
        }

        // Reverts only a focus-caused mute; setState also calls it on every entry into PLAYING.
        fun unmute() {
            if (!focusMuted) {
                return
            }
            setMuted(false)
            focusMuted = false
        }
    }

    /**
     * Lets setDataSource accept only the first PlayerEnv.
     */
    private val hasPlayerEnv: Boolean
        get() = this::playerEnv.isInitialized


    /** State Machine Logic */

    private fun ensureMediaPlayer(): AbsFinMediaPlayer {
        // Returns the existing player, or creates one, resets state to IDLE and sets audio
        // attributes on API 24+ or the legacy stream type below that.
        val audioType = AudioManager.STREAM_MUSIC
        mediaPlayer?.let {
            return it
        }
        val createdPlayer = FinMediaPlayerClient.getMediaPlayer()
        // After onError or release has nulled the player, state is ERROR or RELEASED; going back
        // to IDLE here lets setDataSourceUrl load its source into the new player.
        setState(STATE_IDLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val audioAttributes = AudioAttributes.Builder()
                .setLegacyStreamType(audioType)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
            createdPlayer.setAudioAttributes(audioAttributes)
        } else {
            @Suppress("DEPRECATION")
            createdPlayer.setAudioStreamType(audioType)
        }
        mediaPlayer = createdPlayer
        return createdPlayer
    }

    /**
     * Stops the ticker before releasing, so the runnable does not query a released player; the
     * state is left to the caller, release or onError.
     */
    private fun releasePlayer() {
        stopPositionUpdates()
        mediaPlayer?.apply {
            release()
            mediaPlayer = null
        }
    }

    /**
     * Used by PositionUpdater once maxDuration is reached; it sets COMPLETED rather than PAUSED,
     * so setState either loops back to 0 or sends final progress.
     */
    private fun pausePlayback() {
        mediaPlayer?.let {
            it.pause()
            stopPositionUpdates()
            setState(STATE_COMPLETED)
        }
    }

    private fun setState(newState: Int) {
        // A repeated state does nothing, not even the listener calls or the focus handling.
        if (state == newState) {
            return
        }

        noisyReceiver.setRegistered(newState == STATE_PLAYING)
        if (newState == STATE_PLAYING) {
            // Focus is held only while playing and abandoned on every other state change.
            audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            audioManager.abandonAudioFocus(audioFocusListener)
        }

        state = newState

        // state is already assigned, so a listener that calls back into getDuration reads the new
        // value.
        stateCallbacks.dispatchToCallbacks("stateCallback") {
            it.onStateChanged(this, newState)
        }

        if (backgroundPlayback) {
            notifyBackgroundState(state)
        }

        when (newState) {
            STATE_ERROR,
            STATE_PAUSED,
            STATE_STOPPED,
            STATE_RELEASED -> {
                stopPositionUpdates()
            }
            // A new source has just been set, so the cached speed, looping and mute values are
            // pushed to the player; setSpeed passes its IDLE/STOPPED check because the state is
            // now INITIALIZED.
            STATE_INITIALIZED -> {
                setSpeed(speed)
                setLooping(looping)
                setMuted(muted)
            }
            // Undoes any focus-caused mute and starts the ticker.
            STATE_PLAYING -> {
                audioFocusListener.unmute()
                startPositionUpdates()
            }
            STATE_COMPLETED -> {
                // With a positive maxDuration, looping restarts by hand: for example maxDuration
                // 15000 makes the ticker call pausePlayback at position 15000, this branch seeks
                // to 0, and start moves the state back to PLAYING.
                if (this.looping) {
                    if (maxDuration > 0) {
                        seekTo(0)
                        start()
                    }
                } else {
                    // Sends the clamped duration as both arguments, so listeners receive a final
                    // position equal to the duration.
                    positionCallbacks.dispatchToCallbacks("positionCallback") {
                        it.onProgress(this, getAudioSessionId(), getAudioSessionId())
                    }
                    stopPositionUpdates()
                }
            }
        }
    }

    /**
     * PLAYING, PAUSED and STOPPED refresh the notification, RELEASED hides it, and other states
     * leave it untouched.
     */
    private fun notifyBackgroundState(newState: Int) {
        if (!backgroundPlayback) {
            return
        }
        when (newState) {
            STATE_PLAYING,
            STATE_PAUSED,
            STATE_STOPPED -> apm.updateNotification(this)
            STATE_RELEASED -> apm.hideNotification(this)
        }
    }

    /**
     * The first tick runs POSITION_UPDATE_INTERVAL after the start, not immediately.
     */
    private fun startPositionUpdates() {
        if (positionRunning) {
            return
        }
        positionRunning = true
        handler.postDelayed(positionRunnable, POSITION_UPDATE_INTERVAL)
    }

    private fun stopPositionUpdates() {
        if (!positionRunning) {
            return
        }
        handler.removeCallbacks(positionRunnable)
        positionRunning = false
    }


    /** IPlayer Implementation */

    override fun setDataSource(playerEnv: PlayerEnv?) {
        // Only the first non-null env is kept; a null argument neither sets nor locks it.
        if (hasPlayerEnv) {
            // 只接受一次数据
            return
        }
        playerEnv?.let {
            this.playerEnv = it
        }
    }

    /**
     * currentPosition and playerId are fixed constructor values that equals and hashCode also use.
     */
    override fun getCurrentPosition(): Int {
        return currentPosition
    }

    override fun getDataSource(): String {
        return playerId
    }

    override fun getDuration(): Int {
        FinAppTrace.d("MediaPlayerProxy", "getState state=$state")
        return state
    }

    /**
     * Reports 0 in ERROR or while no player exists; getVideoHeight follows the same rule.
     */
    override fun getVideoWidth(): Int {
        if (state == STATE_ERROR) {
            return 0
        }
        return mediaPlayer?.videoWidth ?: 0
    }

    override fun getVideoHeight(): Int {
        if (state == STATE_ERROR) {
            return 0
        }
        return mediaPlayer?.videoHeight ?: 0
    }

    /**
     * Returns the player's current playback position; any exception from the player is printed and
     * 0 returned. PositionUpdater, seekTo and attachSurface use this value as the position.
     */
    override fun getBufferPercentage(): Int {
        if (state == STATE_ERROR) {
            return 0
        }
        return try {
            mediaPlayer?.currentPosition ?: 0
        } catch (e: Throwable) {
            e.printStackTrace()
            0
        }
    }

    /**
     * Returns 0 before preparation completes or in ERROR; otherwise the player's duration, capped
     * by a positive maxDuration. For example, duration 60000 with maxDuration 15000 gives 15000,
     * and with maxDuration 0 or -1 gives 60000.
     */
    override fun getAudioSessionId(): Int {
        if (containsElement(
                state,
                STATE_IDLE,
                STATE_INITIALIZED,
                STATE_PREPARING,
                STATE_ERROR
            )
        ) {
            return 0
        }
        val duration = try {
            mediaPlayer?.duration ?: 0
        } catch (e: Throwable) {
            e.printStackTrace()
            0
        }
        return if (maxDuration > 0) min(maxDuration, duration) else duration
    }

    /**
     * Synchronous prepare, allowed only from INITIALIZED or STOPPED, and it moves the state
     * straight to PREPARED.
     */
    override fun prepare() {
        if (state == STATE_PREPARING) {
            return
        }
        val player = mediaPlayer ?: return
        if (containsElement(
                state,
                STATE_INITIALIZED,
                STATE_STOPPED
            )
        ) {
            player.prepare()
            setState(STATE_PREPARED)
        }
    }

    /**
     * Same as setStateListener with no one-shot listener.
     */
    override fun prepareAsync() {
        setStateListener(null)
    }

    /**
     * While PREPARING it only replaces the pending listener; from INITIALIZED or STOPPED it starts
     * an async prepare; in any other state the listener is dropped.
     */
    override fun setStateListener(listener: StateListener?) {
        if (state == STATE_PREPARING) {
            preparedCallback = listener
            return
        }
        val player = mediaPlayer ?: return
        if (containsElement(
                state,
                STATE_INITIALIZED,
                STATE_STOPPED
            )
        ) {
            preparedCallback = listener
            player.prepareAsync()
            setState(STATE_PREPARING)
        }
    }

    /**
     * From COMPLETED the player is rewound first; PREPARED, PLAYING, PAUSED and COMPLETED then
     * start, and all earlier states and ERROR are ignored.
     */
    override fun start() {
        val player = mediaPlayer ?: return
        if (state == STATE_COMPLETED) {
            player.seekTo(0L)
        }
        if (containsElement(
                state,
                STATE_IDLE,
                STATE_INITIALIZED,
                STATE_PREPARING,
                STATE_STOPPED,
                STATE_ERROR
            )
        ) {
            return
        }
        player.start()
        setState(STATE_PLAYING)
    }

    /**
     * Drives the state machine forward from sourceUrl by recursion: IDLE loads the URL and
     * recurses into INITIALIZED, which prepares and recurses again from onPrepared, and PREPARED
     * starts. STOPPED resets to IDLE first; every other state does nothing.
     */
    fun restartPlayback() {
        val path = sourceUrl ?: return
        when (state) {
            STATE_IDLE -> {
                setDataSourceUrl(path)
                restartPlayback()
            }
            STATE_INITIALIZED -> {
                setStateListener(object : StateListener.Stub() {
                    override fun onPrepared() {
                        restartPlayback()
                    }
                })
            }
            STATE_PREPARED -> {
                start()
            }
            STATE_STOPPED -> {
                reset()
                restartPlayback()
            }
        }
    }

    /**
     * Pauses only from PLAYING, PAUSED or COMPLETED.
     */
    override fun pause() {
        val player = mediaPlayer ?: return
        if (containsElement(
                state,
                STATE_IDLE,
                STATE_INITIALIZED,
                STATE_PREPARING,
                STATE_PREPARED,
                STATE_STOPPED,
                STATE_ERROR
            )
        ) {
            return
        }
        player.pause()
        setState(STATE_PAUSED)
    }

    /**
     * Stops only from PREPARED, PLAYING, PAUSED, COMPLETED or STOPPED.
     */
    override fun stop() {
        val player = mediaPlayer ?: return
        if (containsElement(
                state,
                STATE_IDLE,
                STATE_INITIALIZED,
                STATE_PREPARING,
                STATE_ERROR
            )
        ) {
            return
        }
        player.stop()
        setState(STATE_STOPPED)
    }

    override fun release() {
        // With no player, for example after onError has released it, this returns early and leaves
        // the options and callback lists as they are.
        if (mediaPlayer == null) {
            return
        }
        releasePlayer()
        // RELEASED is set while the lists are still alive, so listeners and the notification see
        // it before the lists are killed.
        setState(STATE_RELEASED)

        title = null
        videoUrl = null
        maxDuration = -1
        poster = null
        sourceUrl = null

        // Each kill also calls release on this proxy through the list's weak reference; that
        // re-entry returns early because mediaPlayer is already null.
        eventDispatcher.releaseCallbacks()
        stateCallbacks.kill()
        positionCallbacks.kill()

        // In background mode the notification is also hidden.
        if (backgroundPlayback) {
            apm.hideNotification(this)
            apm.getService(this)
        }

    }

    override fun isPlaying(): Boolean {
        if (state == STATE_ERROR) {
            return false
        }
        return mediaPlayer?.isPlaying ?: false
    }

    override fun isLooping(): Boolean {
        return state == STATE_PAUSED
    }

    /**
     * Ignored in ERROR, so neither the cached flag nor the player changes.
     */
    override fun setLooping(looping: Boolean) {
        if (state == STATE_ERROR) {
            return
        }
        this.looping = looping
        mediaPlayer?.isLooping = looping
    }

    override fun isMuted(): Boolean {
        return mediaPlayer?.isLooping ?: false
    }

    /**
     * Seeks are accepted in PREPARING, PREPARED, PLAYING, PAUSED and COMPLETED; progress is
     * broadcast immediately after the seek is issued, not on seek completion.
     */
    override fun seekTo(position: Int) {
        if (containsElement(
                state,
                STATE_IDLE,
                STATE_INITIALIZED,
                STATE_STOPPED,
                STATE_ERROR
            )
        ) {
            return
        }
        mediaPlayer?.seekTo(position)
        positionCallbacks.dispatchToCallbacks("positionCallback") {
            it.onProgress(this, getBufferPercentage(), getAudioSessionId())
        }
    }

    /**
     * Ignored in background mode; otherwise it creates the player if needed, so a surface can be
     * attached before the data source.
     */
    override fun setSurface2(surface: Surface?) {
        if (!backgroundPlayback) {
            ensureMediaPlayer().setSurface(surface)
        }
    }

    /**
     * The URL is loaded only when the player is IDLE, but the dispatcher lists are recreated and
     * INITIALIZED is forced every time. Listeners registered through setErrorListener to
     * setVideoSizeListener before this call are not carried into the new lists.
     */
    override fun setDataSourceUrl(url: String?) {
        val player = ensureMediaPlayer()
        if (state == STATE_IDLE) {
            player.setDataSource(apm.context, url)
            sourceUrl = url
        }
        eventDispatcher.createCallbacks()
        player.setPlayerListener(eventDispatcher)
        setState(STATE_INITIALIZED)
    }

    override fun setVolume(left: Float, right: Float) {
        if (state == STATE_ERROR) {
            return
        }
        mediaPlayer?.setVolume(left, right)
    }

    /**
     * Maps to full or zero volume on both channels; the flag is cached even in ERROR, where
     * setVolume itself is skipped.
     */
    override fun setMuted(muted: Boolean) {
        val volume = if (muted) 0.0F else 1.0F
        setVolume(volume, volume)
        this.muted = muted
    }

    override fun isSeekable(): Boolean {
        return muted
    }

    /**
     * Always cached; applied only when a player exists and the state is not IDLE or STOPPED, and
     * otherwise reapplied on INITIALIZED.
     */
    override fun setSpeed(speed: Float) {
        this.speed = speed
        if (state == STATE_IDLE || state == STATE_STOPPED) {
            return
        }
        val player = mediaPlayer ?: return
        player.setSpeed(speed)
    }

    /**
     * Falls back to 1.0 while no player exists.
     */
    override fun getSpeed(): Float {
        return mediaPlayer?.speed ?: 1.0F
    }

    /**
     * Kept by setDataSourceUrl so restartPlayback can reload it, and cleared by release.
     */
    private var sourceUrl: String? = null
    private var title: String? = null
    private var videoUrl: String? = null
    private var poster: Bitmap? = null
    /**
     * 0 or less means no cap; a positive value caps the reported duration and makes the ticker
     * stop playback at that position.
     */
    private var maxDuration: Int = 0

    /**
     * Stores the notification title and cap, then loads the poster: a web URL is downloaded into
     * playerEnv.imagePath under its MD5 name, and any other string is read as a local file path.
     */
    override fun setOption(title: String?, url: String?, maxDuration: Int) {
        this.title = title
        this.videoUrl = url
        this.maxDuration = maxDuration
        if (StringUtils.isNotEmpty(url)) {
            if (Patterns.WEB_URL.matcher(url!!).matches()) {
                FileDownloader().downloadFile(videoUrl, playerEnv.imagePath, Md5Utils.md5(url), object : FinCallback<File?> {
                    override fun onSuccess(result: File?) {
                        result?.let {
                            // The poster arrives asynchronously, so a suspend before the download
                            // finishes shows the notification without it; a failed decode leaves
                            // poster null.
                            poster = BitmapFactory.decodeFile(result.absolutePath)
                        }
                    }
                    override fun onError(code: Int, error: String?) {
                    }
                    override fun onProgress(progress: Int, extraData: String?) {
                    }
                })
            } else {
                File(url).apply {
                    if (exists()) {
                        poster = BitmapFactory.decodeFile(absolutePath)
                    }
                }
            }
        }
    }

    /**
     * Each setter registers into the dispatcher list of the matching listener type; before
     * setDataSourceUrl those lists are null and the listener is silently dropped.
     */
    override fun setErrorListener(listener: ErrorListener?) {
        eventDispatcher.preparedCallbacks?.register(listener)
    }

    override fun setInfoListener(listener: InfoListener?) {
        eventDispatcher.infoCallbacks?.register(listener)
    }

    override fun setCompletionListener(listener: CompletionListener?) {
        eventDispatcher.bufferingCallbacks?.register(listener)
    }

    override fun setSeekListener(listener: SeekListener?) {
        eventDispatcher.seekCallbacks?.register(listener)
    }

    override fun setBufferListener(listener: BufferListener?) {
        eventDispatcher.completionCallbacks?.register(listener)
    }

    override fun setVideoSizeListener(listener: VideoSizeListener?) {
        eventDispatcher.errorCallbacks?.register(listener)
    }

    /**
     * Unlike the dispatcher lists, this list lives for the whole proxy and is only killed by
     * release; setProgressListener behaves the same way.
     */
    override fun setTimeListener(listener: TimeListener?) {
        stateCallbacks.register(listener)
    }

    override fun setProgressListener(listener: ProgressListener?) {
        positionCallbacks.register(listener)
    }

    override fun setFrameListener(listener: FrameListener?) {
        backgroundCallbacks.register(listener)
    }

    /**
     * Returns to IDLE and keeps the same player, so setDataSourceUrl can load a new source.
     */
    override fun reset() {
        val player = mediaPlayer ?: return
        player.reset()
        setState(STATE_IDLE)
    }

    /**
     * Enters background mode: detaches the surface while the player keeps its state, sets the flag
     * and tells FrameListeners; a second call is ignored.
     */
    override fun destroy() {
        if (backgroundPlayback) {
            return
        }
        val player = mediaPlayer ?: return
        player.setSurface(null)
        backgroundPlayback = true
        backgroundCallbacks.dispatchToCallbacks("backgroundPlaybackListener") {
            it.onBackgroundPlaybackChanged(this, backgroundPlayback)
        }
    }

    override fun isPrepared(): Boolean {
        return backgroundPlayback
    }

    /**
     * Leaves background mode: the position is read before the new surface is set and then seeked
     * back to, for example 42000 gives seekTo(42000), after which FrameListeners are told.
     */
    override fun attachSurface(surface: Surface?) {
        if (!backgroundPlayback) {
            return
        }
        val player = mediaPlayer ?: return
        val position = getBufferPercentage()
        player.setSurface(surface)
        seekTo(position)
        backgroundPlayback = false
        backgroundCallbacks.dispatchToCallbacks("backgroundPlaybackListener") {
            it.onBackgroundPlaybackChanged(this, backgroundPlayback)
        }
    }

    /**
     * Acts only in background mode: if the state is PAUSED, playback restarts, and the
     * notification is hidden in either case.
     */
    override fun resume() {
        if (isPrepared()) {
            if (isLooping()) {
                start()
            }
            apm.hideNotification(this)
        }
    }

    /**
     * In background mode it shows the notification with the current title and whatever poster has
     * loaded so far.
     */
    override fun suspend() {
        if (isPrepared()) {
            apm.showNotification(this, title, poster)
        }
    }

    override fun getPlayerId(): String {
        // The player's tag, or "No player" while none exists.
        return mediaPlayer?.tag ?: "No player"
    }

    /**
     * Two proxies are equal when both constructor values match; any other type falls back to the
     * superclass comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is VideoPlayerProxy) {
            return super.equals(other)
        }
        return currentPosition == other.getCurrentPosition() && playerId == other.getDataSource()
    }

    override fun hashCode(): Int {
        // Consistent with equals: currentPosition 2 and playerId hash h give 62 + h.
        return currentPosition * 31 + playerId.hashCode()
    }


    /**
     *  以弱引用持有player的RemoteCallbackList，
     *  在kill或有回调死亡时释放所持有的player并清除其引用
     */
    class WeakCallbackList<E : IInterface>(player: IPlayer) : RemoteCallbackList<E>() {

        /**
         * Weak so the list does not keep the proxy alive; set to null once the proxy is released
         * through it.
         */
        private var playerRef: WeakReference<IPlayer>? = WeakReference(player)

        /**
         * Serializes broadcasts across threads, since RemoteCallbackList needs each beginBroadcast
         * paired with finishBroadcast before the next one starts.
         */
        private val lock = ReentrantLock()

        val isPlayerGone: Boolean
            get() = playerRef?.get() == null

        /**
         * Releases the proxy and drops the reference, after which kill and dispatchToCallbacks do
         * nothing.
         */
        private fun releasePlayer() {
            playerRef?.get()?.release()
            playerRef?.clear()
            playerRef = null
        }

        /**
         * When the process of any one registered listener dies, the whole proxy is released, for
         * every other listener too.
         */
        override fun onCallbackDied(callback: E) {
            super.onCallbackDied(callback)
            releasePlayer()
        }

        /**
         * A no-op once the proxy is gone; otherwise it unregisters every callback and then
         * releases the proxy.
         */
        override fun kill() {
            if (isPlayerGone) {
                return
            }
            super.kill()
            releasePlayer()
        }

        /**
         * Each callback runs in its own try, so an exception from one is printed and the others
         * are still called.
         */
        fun dispatchToCallbacks(from: String, item: (E) -> Unit) {
            if (isPlayerGone) {
                return
            }
            lock.lock()
            try {
                val num = beginBroadcast()
                for (index in 0 until num) {
                    try {
                        item(getBroadcastItem(index))
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
                finishBroadcast()
            } catch (e: Throwable) {
                e.printStackTrace()
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     *  播放器事件分发：实现AbsFinMediaPlayer.PlayerListener，
     *  持有各类外部监听器的WeakCallbackList，并将播放器回调转发给它们
     */
    private class PlayerEventDispatcher(
        private val player: VideoPlayerProxy
    ) : AbsFinMediaPlayer.PlayerListener {

        /**
         * All six lists are null until createCallbacks and again after releaseCallbacks, and only
         * this class reassigns them.
         */
        var preparedCallbacks: WeakCallbackList<ErrorListener>? = null
            private set
        var infoCallbacks: VideoPlayerProxy.WeakCallbackList<InfoListener>? = null
            private set
        var bufferingCallbacks: VideoPlayerProxy.WeakCallbackList<CompletionListener>? = null
            private set
        var seekCallbacks: VideoPlayerProxy.WeakCallbackList<SeekListener>? = null
            private set
        var completionCallbacks: VideoPlayerProxy.WeakCallbackList<BufferListener>? = null
            private set
        var errorCallbacks: VideoPlayerProxy.WeakCallbackList<VideoSizeListener>? = null
            private set

        /**
         * Kills and nulls each list; the kills re-enter the proxy's release, which returns early
         * once mediaPlayer is null.
         */
        fun releaseCallbacks() {
            preparedCallbacks?.kill()
            preparedCallbacks = null

            infoCallbacks?.kill()
            infoCallbacks = null

            bufferingCallbacks?.kill()
            bufferingCallbacks = null

            seekCallbacks?.kill()
            seekCallbacks = null

            completionCallbacks?.kill()
            completionCallbacks = null

            errorCallbacks?.kill()
            errorCallbacks = null
        }

        /**
         * Builds fresh lists on every call without killing the previous ones.
         */
        fun createCallbacks() {
            preparedCallbacks = WeakCallbackList(player)
            infoCallbacks = VideoPlayerProxy.WeakCallbackList(player)
            bufferingCallbacks = VideoPlayerProxy.WeakCallbackList(player)
            seekCallbacks = VideoPlayerProxy.WeakCallbackList(player)
            completionCallbacks = VideoPlayerProxy.WeakCallbackList(player)
            errorCallbacks = VideoPlayerProxy.WeakCallbackList(player)
        }

        override fun onVideoSizeChanged(width: Int, height: Int) {

        }

        /**
         * The state moves to PREPARED first, so a one-shot listener such as restartPlayback's can
         * call start; the listener is cleared only after it returns.
         */
        override fun onPrepared(mp: AbsFinMediaPlayer) {
            player.setState(STATE_PREPARED)
            val prepared = player.preparedCallback
            prepared?.onPrepared()
            player.preparedCallback = null
            preparedCallbacks?.dispatchToCallbacks("outerOnPreparedListener") {
                it.onPrepared(player)
            }
        }

        override fun onInfo(mp: AbsFinMediaPlayer, what: Int, extra: Int): Boolean {
            infoCallbacks?.dispatchToCallbacks("outerOnInfoListener") {
                it.onInfo(player, what, extra)
            }
            // Returning true tells the player the event was handled.
            return true
        }

        override fun onBufferingUpdate(mp: AbsFinMediaPlayer, percent: Int) {
            bufferingCallbacks?.dispatchToCallbacks("outerOnBufferingUpdateListener") {
                it.onBufferingUpdate(player, percent)
            }
        }

        override fun onSeekComplete(mp: AbsFinMediaPlayer) {
            seekCallbacks?.dispatchToCallbacks("outerOnSeekCompleteListener") {
                it.onSeekComplete(player)
            }
        }

        override fun onCompletion(mp: AbsFinMediaPlayer) {
            // setState runs the looping or final-progress logic before outer listeners hear about
            // completion.
            player.setState(STATE_COMPLETED)
            completionCallbacks?.dispatchToCallbacks("outerOnCompletionListener") {
                it.onCompletion(player)
            }
        }

        override fun onError(mp: AbsFinMediaPlayer, what: Int, extra: Int, error: String?): Boolean {
            // The player is released first, so mediaPlayer is null when ERROR is set and the next
            // setDataSourceUrl builds a new player.
            player.releasePlayer()
            player.setState(STATE_ERROR)
            errorCallbacks?.dispatchToCallbacks("outerOnErrorListener") {
                it.onVideoSizeChanged(player, what, extra)
            }
            return true
        }

    }

    /**------------------------------------------------- progressPositionUpdater ----------------------------------------------**\
     *
     *  通过handler每250ms执行一次，向positionCallbacks分发当前播放进度；
     *  设置了maxDuration且播放位置已达到该值时暂停播放
     *
    \**------------------------------------------------------------------------------------------------------------------------*/
    private class PositionUpdater(private val player: VideoPlayerProxy) : Runnable {

        /**
         * If stopPositionUpdates ran after this tick was posted, the flag is false and the tick
         * removes itself without reporting.
         */
        override fun run() {
            if (!player.positionRunning) {
                player.handler.removeCallbacks(this)
                return
            }

            val position = player.getBufferPercentage()
            val duration = player.maxDuration

            // Checked before the state test: with maxDuration 15000 and position 15100,
            // pausePlayback stops the ticker and the tick is not re-posted.
            if (duration >= 1 && position >= duration) {
                player.pausePlayback()
                return
            }

            // Outside the playing states the ticker shuts itself off instead of reporting.
            if (containsElement(player.state,
                    STATE_IDLE,
                    STATE_INITIALIZED,
                    STATE_PREPARING,
                    STATE_ERROR)) {
                player.stopPositionUpdates()
                return
            }

            // Sends the current position and the capped duration, then re-posts itself 250 ms
            // later.
            player.positionCallbacks.dispatchToCallbacks("positionCallback") {
                it.onProgress(player, player.getBufferPercentage(), player.getAudioSessionId())
            }

            player.handler.postDelayed(this, POSITION_UPDATE_INTERVAL)
        }

    }

    companion object {
        /**
         * State codes run from -1 for ERROR to 8 for RELEASED, and containsElement checks
         * membership among them.
         */
        private const val STATE_ERROR = -1
        private const val STATE_IDLE = 0
        private const val STATE_INITIALIZED = 1
        private const val STATE_PREPARING = 2
        private const val STATE_PREPARED = 3
        private const val STATE_PLAYING = 4
        private const val STATE_PAUSED = 5
        private const val STATE_STOPPED = 6
        private const val STATE_COMPLETED = 7
        private const val STATE_RELEASED = 8

        private const val POSITION_UPDATE_INTERVAL = 250L
    }
}
