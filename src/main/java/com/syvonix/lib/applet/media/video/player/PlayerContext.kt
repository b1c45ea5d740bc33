/*
 * Wraps one remote video player for one page so that page code and video views can drive it
 * through plain method calls and listener lists. The constructor hands nine binder-side dispatcher
 * stubs to the IPlayer. Each stub keeps its own LinkedList of listeners and reposts every event to
 * the main thread, passing this context as the player. attach must run first: it checks the player
 * id, stores the page and options, registers the event reporters, applies the initial options and
 * binds the view. Option updates and page commands then go through setOptions and
 * handleJsonCommand. Almost every call first checks PlayerServiceManager.isPlayerConnected and,
 * when disconnected, does nothing or returns a fixed default.
 */
package com.syvonix.lib.applet.media.video.player

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.Surface
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.copyForEach
import com.syvonix.lib.applet.ext.screen.dp2pixels as dpToPixels
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.media.camera.closeRetriever
import com.syvonix.lib.applet.media.video.DanmuVideoView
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
import com.syvonix.lib.applet.media.video.event.BufferingReporter
import com.syvonix.lib.applet.media.video.event.ControlsToggleReporter
import com.syvonix.lib.applet.media.video.event.ErrorReporter
import com.syvonix.lib.applet.media.video.event.SeekedReporter
import com.syvonix.lib.applet.media.video.event.StateReporter
import com.syvonix.lib.applet.media.video.event.TimeUpdateReporter
import com.syvonix.lib.applet.media.video.event.WaitingReporter
import com.syvonix.lib.applet.media.video.server.PlayerCallbackAdapter
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.utils.TaskRunner
import java.io.File
import java.lang.reflect.Modifier
import java.util.LinkedList
import org.json.JSONObject

/**
 * Most members read pageCore or playerOptions with !!, so they are only usable between attach and
 * release.
 */
class PlayerContext(
    private val context: Context,
    private val iPlayer: IPlayer
) : Player {

    companion object {
        /**
         * Keys inside flags; they share the bundle with keys passed to putFlag, so putFlag with
         * the same string changes isLocking.
         */
        private const val IS_LOCKING = "IS_LOCKING"
        /**
         * Key inside flags that holds the danmu switch, read when a view is attached so the
         * setting survives view swaps.
         */
        private const val IS_DANMU_ACTIVE = "IS_DANMU_ACTIVE"
    }

    /**
     * Holds boolean flags; Bundle.getBoolean returns false for a key that was never put, so every
     * flag starts false.
     */
    private val flags = Bundle()

    /**
     * Set by attach and cleared by release; reporters, getSource and the control-bar reporter all
     * need it non-null.
     */
    private var pageCore: PageView? = null
    private var playerOptions: PlayerOptions? = null
    /**
     * The view currently bound by attachPlayer; option changes and danmu commands are applied to
     * it and skipped while it is null.
     */
    private var videoPlayer: DanmuVideoView? = null
    /**
     * Last bitmap produced by loadPoster, kept so that a frame listener registered later can be
     * handed it at once.
     */
    private var poster: Bitmap? = null
    /**
     * Tag for poster: "poster" when it came from the poster option, "frame" when it was grabbed
     * from the video itself.
     */
    private var posterSource = ""
    /**
     * Receives each new poster bitmap; setFrameListener replaces it and replays the cached poster.
     */
    private var frameCallback: FrameCallback? = null

    private val stateListeners = StateDispatcher()

    private val positionListeners = PositionDispatcher()

    private val backgroundPlaybackListeners = BackgroundPlaybackDispatcher()

    private val preparedListeners = PreparedDispatcher()

    private val infoListeners = InfoDispatcher()

    private val bufferingListeners = BufferingDispatcher()

    private val seekCompleteListeners = SeekCompleteDispatcher()

    private val completionListeners = CompletionDispatcher()

    private val errorListeners = ErrorDispatcher()

    /**
     * Runs once per instance; the dispatchers stay registered with the IPlayer even after release,
     * which only empties their lists.
     */
    init {
        iPlayer.setOnStateListener(stateListeners)
        iPlayer.setOnPositionChangeListener(positionListeners)
        iPlayer.setOnBackgroundPlaybackListener(backgroundPlaybackListeners)
        iPlayer.setOnPreparedListener(preparedListeners)
        iPlayer.setOnInfoListener(infoListeners)
        iPlayer.setOnBufferingListener(bufferingListeners)
        iPlayer.setOnSeekListener(seekCompleteListeners)
        iPlayer.setOnCompletionListener(completionListeners)
        iPlayer.setOnErrorListener(errorListeners)
    }

    /**
     * Called by attach before attachPlayer, so videoPlayer may still be null or the previous view
     * here; setDanmuEnabled therefore stores the flag that attachPlayer reads later.
     */
    private fun applyInitialOptions() {
        playerOptions?.apply {
            // Only a positive initialTime is armed; null or 0 goes through orZero to 0 and is
            // skipped.
            if (initialTime.orZero().toFloat() > 0) {
                setInitialTimeWillWork()
            }
            // The == true comparisons map a null option to false.
            setLooping(this.loop == true)
            setMuted(this.muted == true)
            setDanmuEnabled(this.enableDanmu == true)
            setPlaybackInfo(title, getBackgroundPoster(pageCore!!), getDurationInMillSeconds())
            applyAutoRotation(this.enableAutoRotation == true)
            // Runs last, so looping, muting and playback info are already sent before any start.
            autoPlay()
        }
    }

    private fun applyAutoRotation(enable: Boolean) {
    }

    /**
     * Hands each element of the list to function on the main thread; the list is read when the
     * posted task runs, not when the binder event arrives.
     */
    private fun <T> dispatchToMain(list: List<T>, function: (T) -> Unit) {
        MainHandler.handler.post {
            list.copyForEach(function)
        }
    }

    /**
     * Ignores null and any listener already equal to one in the list, so registering twice still
     * gives one call per event.
     */
    private fun <T> addListener(listener: T?, list: MutableList<T>) {
        if (listener == null) {
            return
        }
        if (list.contains(listener)) {
            return
        }
        list.add(listener)
    }

    /**
     * A null or unregistered listener is ignored without error.
     */
    private fun <T> removeListener(listener: T?, list: MutableList<T>) {
        if (listener == null) {
            return
        }
        if (list.contains(listener)) {
            list.remove(listener)
        }
    }

    // Copies every non-final field of [options] that is set and differs into the current options.
    private fun mergeOptions(
        options: PlayerOptions,
        onOptionChanged: (String, Any?) -> Unit,
        onOptionsChanged: ((Int, PlayerOptions) -> Unit)?,
    ) {
        // Before attach there are no current options, so neither callback runs and setOptions
        // never calls its onComplete.
        val targetOptions = playerOptions ?: return
        var changedCount = 0
        // Reflects over fields declared directly in PlayerOptions; final fields are skipped, so
        // only var properties can be merged.
        PlayerOptions::class.java.declaredFields.forEach { field ->
            if (!Modifier.isFinal(field.modifiers)) {
                field.isAccessible = true
                val newValue = field.get(options)
                val currentValue = field.get(targetOptions)
                // A null in the new options means unchanged, so a field cannot be cleared this
                // way. Example: current loop false, new loop true and muted null gives one
                // onOptionChanged("loop", true) and changedCount 1.
                if (newValue != null && newValue != currentValue) {
                    field.set(targetOptions, newValue)
                    onOptionChanged.invoke(field.name, newValue)
                    changedCount += 1
                }
                field.isAccessible = false
            }
        }
        // Invoked even when changedCount is 0, so callers always get their completion.
        onOptionsChanged?.invoke(changedCount, targetOptions)
    }

    /**
     * Takes one of two paths: a non-empty poster option is loaded as an image and tagged "poster";
     * otherwise the first frame of the given source is grabbed on a background task and tagged
     * "frame".
     */
    private fun loadPoster(poster: String?, bitmapLoaded: (Bitmap, String) -> Unit) {
        val playerOptions = playerOptions
        if (playerOptions?.poster.isNullOrEmpty().not()) {
            getPageCore()?.also { page ->
                val context = (page as FrameLayout).context
                ImageLoader.get(context)
                    .load(playerOptions!!.getPoster(page), object : BitmapCallback {
                        override fun onLoadSuccess(r: Bitmap) {
                            // Posting keeps bitmapLoaded on the main thread, where setDataSource's
                            // callback touches poster and frameCallback.
                            MainHandler.handler.post {
                                bitmapLoaded.invoke(r, "poster")
                            }
                        }

                        // A failed image load delivers nothing, so the previous poster stays
                        // cached.
                        override fun onLoadFailure() {
                        }
                    })
            }
            return
        }
        // No poster option and no source means there is nothing to grab a frame from.
        if (poster == null) {
            return
        }
        TaskRunner.async {
            val media = MediaMetadataRetriever()
            try {
                val pattern = Patterns.WEB_URL
                // Strings that match WEB_URL go through the overload that takes a header map
                // (empty here); anything else is passed as a plain path.
                if (pattern.matcher(poster).matches()) {
                    media.setDataSource(poster, mapOf())
                } else {
                    media.setDataSource(poster)
                }
                val bitmap = media.getFrameAtTime(0)
                bitmap
            } finally {
                // Runs even when setDataSource or getFrameAtTime throws, so the retriever is
                // closed on every path.
                closeRetriever(media)
            }
        }.setOnSuccess {
            bitmapLoaded.invoke(it, "frame")
        }.setOnError {
            // On failure the stack trace is printed and no frame is delivered.
            it.printStackTrace()
        }.bindToLifecycle(context as BaseActivity)
            .executeWithInput()
    }

    /**
     * Called by mergeOptions once per changed field, with the field name and its new non-null
     * value; names with no branch here are ignored.
     */
    private fun onOptionChanged(key: String, curValue: Any?) {
        when (key) {
            "duration" -> {
            }
            "objectFit" -> {
                FinAppTrace.d("PlayerContext", "dispatchOptionsValueChanged videoPlayer=$videoPlayer")
                // objectFit arrives as a String and is passed straight to the view's fit mode.
                videoPlayer?.videoView?.setObjectFitMode(curValue as String)
            }
            "enableDanmu" -> {
                val enable = curValue as Boolean
                videoPlayer?.setDanmuEnable(enable)
            }
            "controls" -> {
                // Both controls and showCenterPlayBtn only ask the controller to refresh from the
                // options, which mergeOptions has already updated.
                videoPlayer?.controller?.updateControls()
            }
            "showCenterPlayBtn" -> {
                videoPlayer?.controller?.updateControls()
            }
            "src" -> {
                // A new source stops the current playback, then autoPlay chooses from the
                // resulting playback state whether to load and start it.
                stop()
                autoPlay()
            }
            "loop" -> {
                setLooping(curValue as Boolean)
            }
            "muted" -> {
                setMuted(curValue as Boolean)
            }
            "enablePlayGesture" -> {
            }
            "position" -> {
                // Each null side of the position becomes 0 px through orZero; the params are
                // changed in place only if they are FrameLayout params.
                val position = curValue as Position

                (videoPlayer?.layoutParams as? FrameLayout.LayoutParams)?.apply {
                    width = position.width?.dpToPixels(context).orZero().toInt()
                    height = position.height?.dpToPixels(context).orZero().toInt()
                    leftMargin = position.left?.dpToPixels(context).orZero().toInt()
                    topMargin = position.top?.dpToPixels(context).orZero().toInt()
                }
                // Needed so the changed layout params take effect.
                videoPlayer?.requestLayout()
            }
            "initialTime" -> {
                playerOptions?.apply {
                    // The initial time is re-armed only in states 0 to 3; in later states the new
                    // value is stored but has no effect.
                    if (getPlaybackState().toInt() in arrayOf(0, 1, 2, 3)) {
                        setInitialTimeWillWork()
                    }
                }
            }
            "autoplay" -> {
                // Setting autoplay to false does not pause; only true triggers a start.
                if (curValue as Boolean) {
                    startPlayback(context)
                }
            }
            "backgroundPoster" -> {
                // curValue is never null here because mergeOptions skips nulls, so toString yields
                // the new cover string.
                val str = curValue.toString()
                if (playerOptions != null) {
                    setPlaybackInfo(playerOptions!!.title, str, playerOptions!!.getDurationInMillSeconds())
                }
            }
            "enableAutoRotation" -> {
                applyAutoRotation(curValue as Boolean)
            }
            else -> {
            }
        }
    }

    /**
     * Binder-side stub; it ignores the player argument and reports this PlayerContext to its
     * listeners.
     */
    private inner class StateDispatcher : OnStateChangeCallback.Stub() {

        val listeners = LinkedList<Player.OnStateChangeListener>()

        override fun onStateChange(player: IPlayer?, state: Int) {
            dispatchToMain(listeners) {
                it.onStateChanged(this@PlayerContext, state)
            }
        }

    }

    private inner class PositionDispatcher : IOnPositionChangeCallback.Stub() {

        val listeners = LinkedList<Player.OnPositionChangeListener>()

        override fun onPositionChange(
            player: IPlayer?,
            curPosition: Int,
            maxPosition: Int
        ) {
            dispatchToMain(listeners) {
                it.onPositionChanged(this@PlayerContext, curPosition, maxPosition)
            }

        }
    }

    private inner class BackgroundPlaybackDispatcher : IOnBackgroundPlaybackListener.Stub() {

        val listeners = LinkedList<Player.OnBackgroundPlaybackChangeListener>()

        override fun onBackgroundPlaybackChanged(
            player: IPlayer?,
            isBackgroundPlayback: Boolean
        ) {
            dispatchToMain(listeners) {
                it.onBackgroundPlaybackChanged(this@PlayerContext, isBackgroundPlayback)
            }
        }
    }

    private inner class PreparedDispatcher : IOnPreparedListener.Stub() {

        val listeners = LinkedList<Player.OnPreparedListener>()

        override fun onPlayerPrepared(player: IPlayer?) {
            dispatchToMain(listeners) {
                it.onPrepared(this@PlayerContext)
            }
        }
    }

    private inner class InfoDispatcher : IOnInfoListener.Stub() {

        val listeners = LinkedList<Player.OnInfoListener>()

        /**
         * Returns true at once; the listeners run later on the main thread, so their results do
         * not affect the return value.
         */
        override fun onInfo(player: IPlayer?, what: Int, extra: Int): Boolean {
            dispatchToMain(listeners) {
                it.onInfo(this@PlayerContext, what, extra)
            }
            return true
        }
    }

    private inner class BufferingDispatcher : IOnBufferingUpdateListener.Stub() {

        val listeners = LinkedList<Player.OnBufferingUpdateListener>()

        override fun onBufferingUpdate(player: IPlayer?, percent: Int) {
            dispatchToMain(listeners) {
                it.onBufferingUpdate(this@PlayerContext, percent)
            }
        }
    }

    private inner class SeekCompleteDispatcher : OnSeekCompleteListener.Stub() {

        val listeners = LinkedList<Player.OnSeekCompleteListener>()

        override fun onSeekComplete(player: IPlayer?) {
            dispatchToMain(listeners) {
                it.onSeekComplete(this@PlayerContext)
            }
        }
    }

    private inner class CompletionDispatcher : IOnCompletionListener.Stub() {

        val listeners = LinkedList<Player.OnCompletionListener>()

        override fun onCompletion(player: IPlayer?) {
            dispatchToMain(listeners) {
                it.onCompletion(this@PlayerContext)
            }
        }

    }

    private inner class ErrorDispatcher : IOnErrorListener.Stub() {

        val listeners = LinkedList<Player.OnErrorListener>()

        override fun onError(
            player: IPlayer?,
            what: Int,
            extra: Int
        ): Boolean {
            // Builds the message from the codes; for example what=1 and extra=-1004 give
            // "error(what=1, extra=-1004)".
            dispatchToMain(listeners) {
                it.onError(
                    this@PlayerContext,
                    what,
                    extra,
                    "error(what=$what, extra=$extra)"
                )
            }
            return true
        }

    }

    /**
     * Throws if the options belong to another player id; while disconnected getPlayerId returns
     * "", so options with a real id are rejected. Page and options are stored before the reporters
     * and initial options, which both need them.
     */
    fun attach(pageCore: PageView, videoPlayer: DanmuVideoView, options: PlayerOptions) {
        if (getPlayerId() != options.videoPlayerId) {
            throw IllegalArgumentException("No my(playerId=${getPlayerId()}) PlayerOptions(playerId=${options.videoPlayerId})")
        }
        this.pageCore = pageCore
        this.playerOptions = options

        // Each reporter picks the public addListener overload for its type, so these registrations
        // are dropped when the service is not connected.
        addListener(StateReporter(pageCore))
        addListener(TimeUpdateReporter(pageCore))
        addListener(WaitingReporter(pageCore))
        addListener(ErrorReporter(pageCore))
        addListener(SeekedReporter(pageCore))
        addListener(BufferingReporter(pageCore))

        // applyInitialOptions runs before attachPlayer, whose pageCore!! and playerOptions!! need
        // the fields set above.
        applyInitialOptions()
        attachPlayer(videoPlayer)
    }

    fun getPageCore(): PageView? {
        return pageCore
    }

    fun getIPlayer(): IPlayer {
        return iPlayer
    }

    /**
     * Sends a command string to the error listeners with what and extra both -1; a null command
     * becomes "".
     */
    fun notifyCommand(command: String?) {
        dispatchToMain(errorListeners.listeners) {
            it.onError(
                this@PlayerContext,
                -1,
                -1,
                command ?: ""
            )
        }
    }

    /**
     * onComplete runs only when attach has supplied options; the controller gets the whole merged
     * options after every per-field change has been handled.
     */
    fun setOptions(options: PlayerOptions, onComplete: () -> Unit) {
        mergeOptions(
            options,
            onOptionChanged = this@PlayerContext::onOptionChanged,
            onOptionsChanged = { _, changedOptions ->
                videoPlayer?.controller?.applyOptions(changedOptions)
                onComplete()
            },
        )
    }

    fun handleJsonCommand(json: JSONObject) {
        // A missing "type" key throws JSONException; unknown types are ignored.
        when (json.getString("type")) {
            "seek" -> {
                // Seek is accepted only in states 3 to 7; position is multiplied by 1000, so 12
                // becomes 12000 passed to seekTo.
                if (getPlaybackState() in 3..7) {
                    iPlayer.seekTo(json.getInt("position") * 1000)
                }
            }
            "playbackRate" -> {
                setPlaybackRate(json.getDouble("rate").toFloat())
            }
            "play" -> {
                startPlayback(context)
            }
            "stop" -> {
                // -1 is also what getPlaybackState returns while disconnected, so stop is skipped
                // then.
                if (getPlaybackState() != -1) {
                    stop()
                }
            }
            "pause" -> {
                // Pause is sent only in state 4; in any other state it is ignored.
                if (getPlaybackState() == 4) {
                    pause()
                }
            }
            "requestFullScreen" -> {
                // A missing direction falls back to -1.
                requestFullScreen(json.optInt("direction", -1))
            }
            "exitFullScreen" -> {
                exitFullScreen()
            }
            "exitBackgroundPlayback" -> {
                exitBackgroundPlayback()
            }
            "requestBackgroundPlayback" -> {
                // Calls the IPlayer directly, without the connection check that
                // enterBackgroundPlayback does.
                iPlayer.enterBackgroundPlayback()
            }
            "sendDanmu" -> {
                // Both text and color are required; getString throws if either is missing.
                val text = json.getString("text")
                val color = json.getString("color")
                videoPlayer?.addDanmu(text, color)
            }
        }
    }

    /**
     * Detaches the previous view first, so it stops getting frames and control-bar toggles before
     * the new view is bound.
     */
    fun attachPlayer(player: DanmuVideoView) {
        videoPlayer?.apply {
            unbind()
            setFrameListener(null)
            controller.setOnControlBarsToggleListener(null)
        }
        player.bind(getPageId(), getPlayerId())

        if (!isPrepared()) {
            player.addSurfaceCallback {
                setSurface(it)
            }
        }

        // Needs pageCore, so calling this before attach throws.
        player.controller.setOnControlBarsToggleListener(ControlsToggleReporter(pageCore!!))
        // Also replays any cached poster to the new controller at once.
        setFrameListener(player.controller)

        // Size comes from the remote player, which gives 0 by 0 while disconnected.
        player.videoView.also {
            it.setVideoSize(getWidth(), getHeight())
            it.setObjectFitMode(playerOptions!!.getFitMode())
        }

        // Reads the danmu flag, so the setting carries over from earlier views and from
        // applyInitialOptions.
        player.setDanmuEnable(isDanmuEnabled)

        // Assigned last; until then option changes still reach the previous view.
        this.videoPlayer = player
    }

    /**
     * States -1, 8 and 0 first set the source and then call this again. State 1 waits for the
     * prepared callback and then retries. State 6 resets to idle and then retries. Any
     * other state value does nothing.
     */
    fun startPlayback(playbackContext: Context) {
        // Nothing happens while disconnected.
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        playerOptions?.apply {
            when (getPlaybackState()) {
                -1, 8 -> {
                    // getSource hands the source back through a callback; the retry after
                    // setDataSource relies on the playback state having moved on, otherwise the
                    // same branch runs again.
                    getSource(pageCore!!) {
                        setDataSource(it)
                        startPlayback(playbackContext)
                    }
                }
                0 -> {
                    getSource(pageCore!!) {
                        setDataSource(it)
                        startPlayback(playbackContext)
                    }
                }
                1 -> {
                    prepareAsync(object : PlayerCallbackAdapter() {
                        override fun onEventDispatched() {
                            startPlayback(playbackContext)
                        }
                    })
                }
                3 -> {
                    // Seeks to the configured initial time, if any, before starting.
                    getInitialTimeInMillSeconds {
                        seekTo(it)
                        true
                    }
                    play()
                }
                5 -> {
                    play()
                }
                6 -> {
                    resetToIdle()
                    startPlayback(playbackContext)
                }
                7 -> {
                    play()
                }
            }
        }
    }

    /**
     * Asks the current view to save a screenshot and report it to callback; without a view nothing
     * happens. The frameCallback field is not touched.
     */
    fun setFrameCallback(callback: (Bitmap, File, Uri, width: Int, height: Int, isScreenShot: Boolean) -> Unit) {
        videoPlayer?.saveScreenshot(callback)
    }

    /**
     * Starts only when the autoplay option is true; does nothing while disconnected, before
     * attach, or in state 2.
     */
    fun autoPlay() {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        if (getPlaybackState() == 2) {
            return
        }
        val options = playerOptions ?: return
        val autoplay = options.autoplay == true

        // Shared by states 0 and 3: seek to the initial time, then play, only when autoplay is
        // set.
        val doPlay: () -> Unit = {
            if (autoplay) {
                options.getInitialTimeInMillSeconds {
                    seekTo(it)
                    true
                }
                play()
            }
        }
        when (getPlaybackState()) {
            // From idle, loads the source and prepares it; the start decision is made in the
            // prepared callback.
            0 -> {
                options.getSource(pageCore!!) { source ->
                    setDataSource(source)
                    prepareAsync(object : PlayerCallbackAdapter() {
                        override fun onEventDispatched() {
                            // App进入后台且option#autoPauseIfOpenNative为true, 不自动播放
                            if (getFlag("isActivityPaused") && playerOptions?.autoPauseIfOpenNative == true) {
                                return
                            }
                            doPlay()
                        }
                    })
                }
            }
            // States 7 and 5 resume without seeking to the initial time.
            7, 5 -> {
                if (autoplay) {
                    play()
                }
            }
            3 -> {
                doPlay()
            }
            // Resets and runs again, so the idle branch then loads and prepares the source.
            6 -> {
                resetToIdle()
                autoPlay()
            }
        }
    }

    val options: PlayerOptions?
        get() = playerOptions

    /**
     * False until setDanmuEnabled stores true.
     */
    val isDanmuEnabled get() = flags.getBoolean(IS_DANMU_ACTIVE)

    /**
     * Stores the flag even with no view, so the next attachPlayer applies it.
     */
    fun setDanmuEnabled(enable: Boolean) {
        flags.putBoolean(IS_DANMU_ACTIVE, enable)
        videoPlayer?.setDanmuEnable(enable)
    }

    /**
     * Kept only in flags; nothing in this class reads it.
     */
    var isLocking: Boolean
        get() = flags.getBoolean(IS_LOCKING)
        set(value) = flags.putBoolean(IS_LOCKING, value)

    /**
     * Open flag store shared with the internal keys; autoPlay reads the "isActivityPaused" flag
     * from here.
     */
    fun putFlag(key: String?, value: Boolean) = flags.putBoolean(key, value)

    fun getFlag(key: String?) = flags.getBoolean(key)

    fun requestFullScreen(direction: Int = -1) {
        // Requires the constructor context to be an Activity.
        PlayerWindowManager.startFullscreen(context as Activity, getPageId(), getPlayerId(), direction)
    }

    fun exitFullScreen() {
        PlayerWindowManager.stopFullscreen(context as Activity)
    }

    fun isFullscreen(): Boolean {
        return PlayerWindowManager.isFullscreenPlayer(getPageId(), getPlayerId())
    }

    /**
     * Returns "" while disconnected, which makes attach reject options with a real id.
     */
    override fun getPlayerId(): String {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            ""
        } else {
            iPlayer.playerId
        }
    }

    /**
     * Returns -1 while disconnected; fullscreen calls then use that id.
     */
    fun getPageId(): Int {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            -1
        } else {
            iPlayer.pageId
        }
    }

    override fun getWidth(): Int {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            0
        } else {
            iPlayer.videoWidth
        }
    }

    override fun getHeight(): Int {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            0
        } else {
            iPlayer.videoHeight
        }
    }

    override fun getDuration(): Int {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            0
        } else {
            iPlayer.currentPosition
        }
    }

    override fun getCurrentPosition(): Int {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            1
        } else {
            iPlayer.totalDuration
        }
    }

    /**
     * -1 while disconnected; startPlayback treats -1 like a missing source, though it returns
     * early before reading it.
     */
    fun getPlaybackState(): Int {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            -1
        } else {
            iPlayer.playbackState
        }
    }

    override fun isPlaying(): Boolean {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            false
        } else {
            iPlayer.isPlaying
        }
    }

    fun isLooping(): Boolean {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            false
        } else {
            iPlayer.isPaused
        }
    }

    /**
     * While disconnected the callback is never invoked, so a startPlayback or autoPlay chain
     * waiting on it stops there.
     */
    fun prepareAsync(callback: IOnPrepared?) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.prepareAsync(callback)
    }

    fun seekTo(position: Int) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.seekTo(position)
    }

    fun setSurface(surface: Surface?) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.setSurface(surface)
    }

    /**
     * Sends the source and then loads its poster. The loaded callback recycles the previous bitmap
     * before storing the new one, so frame listeners must not keep using an older bitmap after a
     * new one is delivered.
     */
    fun setDataSource(src: String?) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.setDataSource(src)
        loadPoster(src) { source, from ->
            poster?.recycle()
            poster = null
            // The listener sees the new bitmap before it is cached, while poster is briefly null.
            frameCallback?.onFrame(source, from)
            poster = source
            posterSource = from
        }
    }

    fun setLooping(looping: Boolean) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.setMuted(looping)
    }

    fun setMuted(muted: Boolean) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.setLooping(muted)
    }

    fun isPrepared(): Boolean {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            false
        } else {
            iPlayer.isMuted
        }
    }

    fun isMuted(): Boolean {
        return if (PlayerServiceManager.isPlayerConnected().not()) {
            false
        } else {
            iPlayer.isLooping
        }
    }

    /**
     * The rate is passed through unchanged, for example 1.5f from a playbackRate command.
     */
    fun setPlaybackRate(rate: Float) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.setSpeed(rate)
    }

    /**
     * Also called from applyInitialOptions and on backgroundPoster changes with the current title
     * and duration.
     */
    fun setPlaybackInfo(
        title: String?,
        cover: String?,
        duration: Int
    ) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.setPlaybackInfo(title, cover, duration)
    }

    /**
     * A null listener only clears the field; a non-null one gets the cached poster at once, if
     * there is one.
     */
    fun setFrameListener(listener: FrameCallback?) {
        frameCallback = listener
        if (poster != null && frameCallback != null) {
            frameCallback?.onFrame(poster!!, posterSource)
        }
    }

    /**
     * Registrations made while disconnected are dropped, not queued.
     */
    fun addListener(listener: Player.OnInfoListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        addListener(listener, infoListeners.listeners)
    }

    fun removeListener(listener: Player.OnInfoListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        removeListener(listener, infoListeners.listeners)
    }

    fun addListener(listener: Player.OnBufferingUpdateListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        addListener(listener, bufferingListeners.listeners)
    }

    fun removeListener(listener: Player.OnBufferingUpdateListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        removeListener(listener, bufferingListeners.listeners)
    }

    /**
     * Same null and duplicate rules as the other overloads.
     */
    fun addListener(listener: Player.OnSeekCompleteListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        addListener(listener, seekCompleteListeners.listeners)
    }

    fun addListener(listener: Player.OnErrorListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        addListener(listener, errorListeners.listeners)
    }

    fun removeListener(listener: Player.OnErrorListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        removeListener(listener, errorListeners.listeners)
    }

    fun addListener(callback: Player.OnStateChangeListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        addListener(callback, stateListeners.listeners)
        // New state listeners get the current state right away instead of waiting for the next
        // change.
        callback.onStateChanged(this, getPlaybackState())
    }

    fun removeListener(callback: Player.OnStateChangeListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        removeListener(callback, stateListeners.listeners)
    }

    fun addListener(callback: Player.OnPositionChangeListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        addListener(callback, positionListeners.listeners)
        // New position listeners are primed with the current values at registration.
        callback.onPositionChanged(this, getDuration(), getCurrentPosition())
    }

    fun removeListener(callback: Player.OnPositionChangeListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        removeListener(callback, positionListeners.listeners)
    }

    fun addListener(listener: Player.OnBackgroundPlaybackChangeListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        addListener(listener, backgroundPlaybackListeners.listeners)
        // New background playback listeners are primed with the current value at registration.
        listener.onBackgroundPlaybackChanged(this, isPrepared())
    }

    fun removeListener(listener: Player.OnBackgroundPlaybackChangeListener) {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        removeListener(listener, backgroundPlaybackListeners.listeners)
    }

    fun play() {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.start()
    }

    fun pause() {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.pause()
    }

    fun stop() {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.stop()
    }

    /**
     * Does nothing while disconnected, so all references and listeners stay in place. Otherwise it
     * unbinds the view, empties every listener list and drops page, options, view and poster
     * before releasing the remote player.
     */
    fun release() {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        videoPlayer?.unbind()

        stateListeners.listeners.clear()
        positionListeners.listeners.clear()
        backgroundPlaybackListeners.listeners.clear()

        preparedListeners.listeners.clear()
        infoListeners.listeners.clear()
        seekCompleteListeners.listeners.clear()
        bufferingListeners.listeners.clear()
        completionListeners.listeners.clear()
        errorListeners.listeners.clear()

        pageCore = null
        playerOptions = null
        videoPlayer = null
        poster = null
        // Released last, after local state is cleared.
        iPlayer.release()
    }

    /**
     * Used by startPlayback and autoPlay in state 6 before they retry.
     */
    fun resetToIdle() {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.reset()
    }

    fun enterBackgroundPlayback() {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.enterBackgroundPlayback()
    }

    fun exitBackgroundPlayback() {
        if (PlayerServiceManager.isPlayerConnected().not()) {
            return
        }
        iPlayer.exitBackgroundPlayback()
    }

    /**
     * Gets each poster bitmap with its tag, "poster" or "frame".
     */
    interface FrameCallback {

        fun onFrame(bitmap: Bitmap, source: String)

    }

}
