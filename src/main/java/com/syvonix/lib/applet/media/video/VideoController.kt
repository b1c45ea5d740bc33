/*
 * Draws and drives the control overlay over a video: top and bottom bars, play, mute, danmu,
 * fullscreen, lock, snapshot and background buttons, a seek bar, a buffering spinner, and
 * indicators for volume, brightness and seek gestures. bindPlayer stores a page id and a player
 * id, and every later read looks the player up again through PlayerServiceManager, so no
 * PlayerContext reference is held; detachPlayer undoes what bindPlayer registered. State, info,
 * buffering, position and fullscreen events arrive through listeners and call updateControls,
 * showControlBars and hideControlBars. These fade views with short alpha animations and schedule a
 * 4000 ms auto-hide. The host context must be a FinAppHomeActivity, whose lifecycle pauses and
 * resumes playback.
 */
package com.syvonix.lib.applet.media.video

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.lifecycle.LifecycleCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.gesture.GestureListener
import com.syvonix.lib.applet.media.video.gesture.GestureView2
import com.syvonix.lib.applet.media.video.player.Player
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.model.isPlayGestureEnable
import com.syvonix.lib.applet.ext.screen.contains
import com.syvonix.lib.applet.ext.screen.dp2pixels as dpToPixels
import com.syvonix.lib.applet.ui.isFalse
import com.syvonix.lib.applet.ui.isNotFalse
import com.syvonix.lib.applet.ui.isNotTrue
import com.syvonix.lib.applet.ext.screen.isPermissionDeclared
import com.syvonix.lib.applet.ext.screen.isVisible
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.uniplugins_mopsdk.R

import java.text.DecimalFormat
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import com.syvonix.lib.applet.ext.screen.dp2pixels as dp2px
import com.syvonix.lib.applet.ext.screen.postDelayWithRemember

class VideoController @JvmOverloads constructor(
    context: Context
) : FrameLayout(context), PlayerContext.FrameCallback {

    /**
     * All views are lazy lookups in the layout that init inflates, so none may be read before that
     * inflation.
     */
    private val seekingIndicatorView: TextView by lazy { findViewById<TextView>(R.id.video_controller_seeking_indicator) }
    private val indicatorView by lazy { findViewById<IndicatorView>(R.id.video_controller_indicator) }
    private val thumbView by lazy { findViewById<ImageView>(R.id.video_controller_thumb) }
    private val gestureView: GestureView2 by lazy { findViewById<GestureView2>(R.id.video_controller_gesture_view) }
    private val backBtn: View by lazy { findViewById<View>(R.id.video_controller_back_btn) }
    private val titleView: TextView by lazy { findViewById<TextView>(R.id.video_controller_title) }
    private val playCenterView: View by lazy { findViewById<View>(R.id.video_controller_center_view) }
    private val playCenterBtn: View by lazy { findViewById<View>(R.id.video_controller_center_play_btn) }
    private val centerDurationTv: TextView by lazy { findViewById<TextView>(R.id.video_controller_center_duration) }
    private val playBottomBtn: View by lazy { findViewById<View>(R.id.video_controller_bottom_play_btn) }
    private val progressLayout: LinearLayout by lazy { findViewById<LinearLayout>(R.id.video_controller_progress_layout) }
    private val positionTv: TextView by lazy { findViewById<TextView>(R.id.video_controller_position_tv) }
    private val durationTv: TextView by lazy { findViewById<TextView>(R.id.video_controller_duration_tv) }
    private val seekBar: SeekBar by lazy { findViewById<SeekBar>(R.id.video_controller_seekBar) }
    private val danmuBtn: View by lazy { findViewById<View>(R.id.video_controller_danmu_btn) }
    private val mutedBtn: View by lazy { findViewById<View>(R.id.video_controller_muted_btn) }
    private val fullscreenBtn: View by lazy { findViewById<View>(R.id.video_controller_fullscreen_btn) }
    private val backgroundPlayBtn: View by lazy { findViewById<View>(R.id.video_controller_background_playback) }
    private val tvCastBtn: View by lazy { findViewById<View>(R.id.video_controller_tv_cast) }
    private val lockBtn: View by lazy { findViewById<View>(R.id.video_controller_lock_btn) }
    private val captureBtn: View by lazy { findViewById<View>(R.id.video_controller_capture_btn) }
    private val captureResultView: View by lazy { findViewById<View>(R.id.video_controller_capture_result) }
    private val captureResultIv: ImageView by lazy { findViewById<ImageView>(R.id.video_controller_capture_result_img) }
    private val bufferingView: ProgressBar by lazy { findViewById<ProgressBar>(R.id.video_controller_buffering) }
    private val topBar: View by lazy { findViewById<View>(R.id.video_controller_top_bar) }
    private val bottomBar: View by lazy { findViewById<View>(R.id.video_controller_bottom_bar) }
    private val backgroundPlaybackMaskView: View by lazy { findViewById<View>(R.id.video_controller_background_playback_mask) }
    private val backgroundPlaybackExitBtn: View by lazy { findViewById<View>(R.id.video_controller_background_playback_exit) }
    /**
     * The bound view, set by bindPlayer and cleared by detachPlayer or on states -1 and 8. Several
     * handlers do nothing while it is null.
     */
    private var controller: DanmuVideoView? = null
    /**
     * Whichever button currently acts as the play button: the bottom one at first, then chosen by
     * updateControls from the play button position. The bar fade animations target it.
     */
    private var playBottomBtnView: View

    /**
     * Dragging the seek bar only previews the time in the indicator; a single seekTo happens when
     * the finger lifts.
     */
    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        // Read by progressListener, so player position updates do not move the thumb while the
        // user holds it.
        private var tracking = false
        fun isTracking() = tracking
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                seekingIndicatorView.text = formatTime(progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            tracking = true
            seekingIndicatorView.visibility = View.VISIBLE
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            tracking = false
            seekingIndicatorView.visibility = View.GONE
            iPlayer?.seekTo(seekBar?.progress.orZero())
        }
    }

    /**
     * The ids used to find the player; only bindPlayer writes them.
     */
    private var pageId: Int = -1
    private var playerId: String = ""

    /**
     * Looked up on every read and never cached. A player the manager cannot find makes each
     * iPlayer?. call do nothing.
     */
    private val iPlayer: PlayerContext?
        get() = PlayerServiceManager.findPlayer(pageId, playerId)

    private val options: PlayerOptions?
        get() = iPlayer?.options

    init {
        // Must run before any lazy view is read; playBottomBtn on the next line is the first read.
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_video_controller, this, true)
        playBottomBtnView = playBottomBtn

        // Tint lists exist only from API 21, so older devices keep the layout's colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            seekBar.thumbTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
            seekBar.progressTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
            seekBar.secondaryProgressTintList = ColorStateList.valueOf(context.resources.getColor(R.color.fin_applet_grey_55))
            seekBar.progressBackgroundTintList = ColorStateList.valueOf(context.resources.getColor(R.color.fin_applet_grey_35))

            bufferingView.progressTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
            bufferingView.progressBackgroundTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
            bufferingView.secondaryProgressTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
            bufferingView.indeterminateTintList = ColorStateList.valueOf(context.resources.getColor(R.color.finColorAccent))
        }

        backBtn.setOnClickListener {
            // Acts only in fullscreen, and the cast needs the context to be an Activity.
            if (isFullscreen()) {
                PlayerWindowManager.stopFullscreen(context as Activity)
            }
        }

        // Shared by the centre and bottom buttons: in state 4 it pauses, and in any other state it
        // calls startPlayback.
        val onPlayClick = OnClickListener {
            iPlayer?.let { player ->
                if (player.getPlaybackState() == 4) {
                    player.pause()
                } else {
                    player.startPlayback(context)
                }
            }
        }
        playCenterBtn.setOnClickListener(onPlayClick)
        playBottomBtn.setOnClickListener(onPlayClick)

        // The selected state is read back from the view after the toggle, so the button shows what
        // the view ended up doing.
        danmuBtn.setOnClickListener {
            controller?.let { view ->
                view.setDanmuEnable(!view.isDanmuVisible())
                it.isSelected = view.isDanmuVisible()
            }
        }

        mutedBtn.setOnClickListener { v ->
            iPlayer?.let {
                it.setMuted(!it.isMuted())
                v.isSelected = it.isMuted()
            }
        }

        fullscreenBtn.setOnClickListener {
            iPlayer?.let { player ->
                if (player.isFullscreen()) {
                    player.exitFullScreen()
                } else {
                    player.requestFullScreen()
                }
            }
        }

        // When isPrepared() is true the button leaves background playback. Otherwise, apps
        // targeting API 28 or higher enter background playback only if FOREGROUND_SERVICE is
        // declared; if it is not, the message is logged and sent through notifyCommand. Lower
        // targets enter directly.
        backgroundPlayBtn.setOnClickListener {
            iPlayer?.let { player ->
                if (player.isPrepared()) {
                    player.exitBackgroundPlayback()
                } else {
                    if (context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.P) {
                        if (context.isPermissionDeclared(Manifest.permission.FOREGROUND_SERVICE)) {
                            player.enterBackgroundPlayback()
                        } else {
                            "No permission(Manifest.permission.FOREGROUND_SERVICE) declared in manifest file".run {
                                FinAppTrace.e(TAG, this)
                                player.notifyCommand(this)
                            }
                        }
                    } else {
                        player.enterBackgroundPlayback()
                    }
                }
            }
        }

        // Needs both a bound view and a player, and leaves background playback only when
        // isPrepared() is true.
        backgroundPlaybackExitBtn.setOnClickListener {
            controller?.let {
                iPlayer?.let { player ->
                    if (player.isPrepared()) {
                        player.exitBackgroundPlayback()
                    }
                }
            }
        }

        // The cast button is hidden and its click does nothing.
        tvCastBtn.visibility = GONE
        tvCastBtn.setOnClickListener { }

        lockBtn.setOnClickListener {
            toggleLock()
        }

        // Shows a snapshot of the current frame in the capture result view.
        captureBtn.setOnClickListener(CaptureClickListener(context))
        seekBar.setOnSeekBarChangeListener(seekListener)

        (context as FinAppHomeActivity).lifecycleRegistry.addObserver(object : LifecycleCallback() {
            // Registered on the host activity's lifecycle; the cast above throws
            // ClassCastException for any other context. Destroying the activity releases the
            // player.
            override fun onDestroy() {
                iPlayer?.release()
            }

            // Pauses only when autoPauseIfOpenNative holds, isPrepared() is false and the state is
            // 4, and records that in autoPlayIfResumeNative. isActivityPaused is set whenever both
            // a bound view and a player exist.
            override fun onPause() {
                controller?.let { view ->
                    iPlayer?.let {
                        if (options?.autoPauseIfOpenNative() == true && !it.isPrepared() && it.getIPlayer().getPlaybackState() == 4) {
                            it.pause()
                            it.putFlag("autoPlayIfResumeNative", true)
                        }
                        it.putFlag("isActivityPaused", true)
                    }
                }
            }

            // A recorded auto-pause resumes play unless the state is -1, and the record is then
            // cleared. Otherwise a player in state 3 with autoplay on starts. isActivityPaused is
            // cleared in every case where a player is found.
            override fun onResume() {
                super.onResume()
                iPlayer?.let {
                    if (it.getFlag("autoPlayIfResumeNative") && it.getPlaybackState() != -1) {
                        it.play()
                        it.putFlag("autoPlayIfResumeNative", false)
                    } else if (3 == it.getPlaybackState() && options?.autoplay == true) {
                        it.autoPlay()
                    }
                    it.putFlag("isActivityPaused", false)
                }
            }
        })
    }

    /**
     * Fullscreen is taken from the player's isFullscreen. lockable, capturable, the back
     * button, the title and gesture routing all follow it.
     */
    private fun isFullscreen() = iPlayer?.isFullscreen() ?: false

    /**
     * Both need fullscreen plus the matching option set to true; a missing player or option counts
     * as false.
     */
    private val lockable: Boolean
        get() = isFullscreen() && (if (iPlayer != null) options?.showScreenLockButton == true else false)

    private val capturable: Boolean
        get() = isFullscreen() && (if (iPlayer != null) options?.showSnapshotButton == true else false)

    private fun hasControls() = options?.controls.isNotFalse()

    /**
     * Minutes and seconds, each padded to two digits. E.g. 125000 ms is 125 s, so 2 min 5 s, shown
     * as 02:05. Minutes are not folded into hours, so 6000000 ms shows as 100:00.
     */
    private fun formatTime(ms: Int): String {
        val s = ms / 1000
        val minutes = s / 60
        val seconds = s % 60
        return timeFormat.format(minutes) + ":" + timeFormat.format(seconds)
    }

    /**
     * With show false the bars come up without starting the auto-hide timer. The toggle listener
     * is told once the fade ends, in both cases.
     */
    private fun showControlBars(show: Boolean = true) {
        if (controller == null) {
            return
        }
        if (!hasControls()) {
            return
        }
        // In states 0 to 3, with the centre button shown, updateControls has swapped the bars for
        // the centre view, so showing the bars is skipped.
        if (contains(iPlayer?.getPlaybackState(), 0, 1, 2, 3) &&
            options?.showCenterPlayBtn.isNotFalse()
        ) {
            return
        }

        // Any pending auto-hide is cancelled, so it cannot hide the bars that are just being
        // shown.
        removeCallbacks(autoHideRunnable)
        val set = createAnimatorSet()
        val list = ArrayList<Animator>()
        FinAppTrace.d(TAG, "showControlBars lockable=$lockable isLocking=${iPlayer?.isLocking}")
        // While locked only the lock button comes back, so the other controls stay out of reach.
        if (lockable && iPlayer?.isLocking == true) {
            list.add(createFadeInAnimator(lockBtn))
        } else {
            list.add(createFadeInAnimator(topBar))
            list.add(createFadeInAnimator(bottomBar))
            if (lockable) {
                list.add(createFadeInAnimator(lockBtn))
            }
            if (capturable) {
                list.add(createFadeInAnimator(captureBtn))
            }
            if (options?.showPlayBtn.isNotFalse()) {
                list.add(createFadeInAnimator(playBottomBtnView))
            }
        }
        set.playTogether(list)
        startAnimation(set) {
            if (show) {
                // Hides the bars 4000 ms after the fade-in ends.
                postDelayed(autoHideRunnable, 4000)
            }
            iPlayer?.let {
                toggleListener?.onControlBarsToggled(it, true)
            }
        }
    }

    /**
     * Fades the bars out and keeps the lock button while locked. This runs from the auto-hide
     * timer, from a tap on visible bars, and when background playback starts.
     */
    private fun hideControlBars() {
        // Same centre-view guard as in showControlBars.
        if (contains(iPlayer?.getPlaybackState(), 0, 1, 2, 3) &&
            options?.showCenterPlayBtn.isNotFalse()
        ) {
            return
        }
        removeCallbacks(autoHideRunnable)
        val set = createAnimatorSet()
        val list = ArrayList<Animator>()
        list.add(createFadeOutAnimator(topBar))
        list.add(createFadeOutAnimator(bottomBar))
        if (capturable) {
            list.add(createFadeOutAnimator(captureBtn))
        }
        // The lock button stays visible while locked, so the user can unlock.
        if (iPlayer?.isLocking.isNotTrue()) {
            list.add(createFadeOutAnimator(lockBtn))
        }
        if (options?.showPlayBtn.isNotFalse()) {
            list.add(createFadeOutAnimator(playBottomBtnView))
        }
        set.playTogether(list)
        startAnimation(set) {
            iPlayer?.let {
                toggleListener?.onControlBarsToggled(it, false)
            }
        }
    }

    private fun isTopBarHidden() = topBar.visibility == GONE

    /**
     * The lock button's selected flag is the source of truth, and it is copied to the player.
     * Locking hides the bars and hides the lock button itself after 4000 ms; unlocking shows the
     * bars. While locked, the bound touch handler loses seeking, side gestures and interaction.
     */
    private fun toggleLock() {
        lockBtn.isSelected = !lockBtn.isSelected
        iPlayer?.isLocking = lockBtn.isSelected
        if (iPlayer?.isLocking == true) {
            hideControlBars()
            scheduleAutoHide(lockBtn)
        } else {
            showControlBars()
        }
        gestureHandlerView?.let {
            val interactive = iPlayer?.isLocking.isNotTrue()
            it.setHorizontalGestureEnabled(interactive)
            it.setLeftGestureEnabled(interactive)
            it.setRightGestureEnabled(interactive)
            it.setInteractive(interactive)
        }
    }

    private fun createAnimatorSet(): AnimatorSet {
        return AnimatorSet().apply {
            duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        }
    }

    /**
     * With hideAfterFinish true, the view fades out again 4000 ms after it has fully appeared.
     */
    private fun fadeInView(view: View, hideAfterFinish: Boolean) {
        val afterFade: Runnable? = if (hideAfterFinish) {
            Runnable { hideView(view) }
        } else {
            null
        }
        animateAlpha(view, 1f, object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                view.visibility = View.VISIBLE
            }
        }, afterFade)
    }

    private fun hideView(view: View) {
        animateAlpha(view, 0f, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                view.visibility = View.GONE
            }
        })
    }

    /**
     * Keeps one alpha animation per view at a time. A running one stored in the view's tag is
     * cancelled, and a pending delayed hide is removed, before the new one starts. Cancelling
     * still runs the old animation's end listeners, so a cancelled fade-out sets GONE, but the new
     * fade-in then sets VISIBLE when it starts.
     */
    private fun animateAlpha(view: View, alpha: Float, listener: Animator.AnimatorListener?, afterFinish: Runnable? = null) {
        (view.getTag(R.id.fin_applet_animation_tag) as? Animator)?.let { animator ->
            if (animator.isRunning) {
                animator.cancel()
            }
        }
        (view.getTag(R.id.fin_applet_animation_delay_runnable) as? Runnable)?.let { delay ->
            view.removeCallbacks(delay)
        }
        ObjectAnimator.ofFloat(view, "alpha", view.alpha, alpha).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    listener?.onAnimationStart(animation)
                }

                override fun onAnimationEnd(animation: Animator?) {
                    listener?.onAnimationEnd(animation)
                    afterFinish?.let {
                        // The delayed follow-up is tagged on the view, so the next animateAlpha
                        // call can remove it.
                        view.postDelayed(it, 4000)
                        view.setTag(R.id.fin_applet_animation_delay_runnable, it)
                    }
                }
            })
            duration = view.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            start()
            // Tagged on the view so a later call can cancel this animator.
            view.setTag(R.id.fin_applet_animation_tag, this)
        }
    }

    /**
     * Posts a hideView for the view in 4000 ms and tags it the same way animateAlpha does, so a
     * later fade on that view cancels it.
     */
    private fun scheduleAutoHide(view: View) {
        val runnable = Runnable { hideView(view) }
        view.postDelayed(runnable, 4000)
        view.setTag(R.id.fin_applet_animation_delay_runnable, runnable)
    }

    private fun createAlphaAnimator(view: View, alpha: Float): ObjectAnimator {
        return ObjectAnimator.ofFloat(view, "alpha", view.alpha, alpha)
    }

    /**
     * Visibility turns VISIBLE when the fade starts, while createFadeOutAnimator sets GONE only
     * when the fade ends. Views therefore stay laid out until fully transparent.
     */
    private fun createFadeInAnimator(view: View): ObjectAnimator {
        return createAlphaAnimator(view, 1f).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    view.visibility = View.VISIBLE
                }
            })
        }
    }

    private fun createFadeOutAnimator(view: View): ObjectAnimator {
        return createAlphaAnimator(view, 0f).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    view.visibility = View.GONE
                }
            })
        }
    }

    /**
     * doAfter is wrapped so the listener removes itself after one run. A cancel clears the wrapped
     * listener first, so doAfter runs only when the animation ends without being cancelled.
     */
    private fun startAnimation(animator: Animator, doAfter: () -> Unit) {
        animator.addListener(AnimatorListenerWrapper(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                doAfter()
            }
        }))
        animator.start()
    }

    /**
     * Forwards each callback to the wrapped listener. Cancel and both end forms drop it
     * afterwards, so the wrapped end runs at most once and never after a cancel, even if both end
     * forms are delivered.
     */
    open class AnimatorListenerWrapper(wrapped: Animator.AnimatorListener?) : SelfRemovingAnimatorListener() {
        private var wrapped: Animator.AnimatorListener? = wrapped
        override fun onAnimationCancel(animation: Animator?) {
            super.onAnimationCancel(animation)
            wrapped?.onAnimationCancel(animation)
            wrapped = null
        }

        override fun onAnimationEnd(animation: Animator?) {
            super.onAnimationEnd(animation)
            wrapped?.onAnimationEnd(animation)
            wrapped = null
        }

        override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
            super.onAnimationEnd(animation, isReverse)
            wrapped?.onAnimationEnd(animation)
            wrapped = null
        }

        override fun onAnimationStart(animation: Animator?) {
            super.onAnimationStart(animation)
            wrapped?.onAnimationStart(animation)
        }

        override fun onAnimationStart(animation: Animator?, isReverse: Boolean) {
            super.onAnimationStart(animation, isReverse)
            wrapped?.onAnimationStart(animation)
        }

        override fun onAnimationRepeat(animation: Animator?) {
            super.onAnimationRepeat(animation)
            wrapped?.onAnimationRepeat(animation)
        }
    }

    /**
     * A recycled bitmap cannot be drawn, so the thumbnail is cleared instead.
     */
    override fun onFrame(cover: Bitmap, from: String) {
        if (cover.isRecycled) {
            thumbView.setImageDrawable(null)
        } else {
            thumbView.setImageBitmap(cover)
        }
    }

    /**
     * Only one of the two touch handlers is made active: the one on gestureView in fullscreen,
     * otherwise the one registered with the page web view. Each is set up from the matching
     * options.
     */
    fun updateGestures() {
        iPlayer?.let { player ->
            if (isFullscreen()) {
                gestureHandlerView?.setActive(true)
                webViewGestureHandler?.setActive(false)
                gestureHandlerView?.setInteractive(options?.enablePlayGesture == true)
                gestureHandlerView?.setHorizontalGestureEnabled(options?.enableProgressGesture.isNotFalse())
                gestureHandlerView?.setRightGestureEnabled(options?.vslideGestureInFullscreen.isNotFalse())
                gestureHandlerView?.setLeftGestureEnabled(options?.vslideGestureInFullscreen.isNotFalse())
            } else {
                FinAppTrace.d(TAG, "NotFullscreen(enableProgressGesture=${options?.enableProgressGesture}, vslideGesture=${options?.vslideGesture}) state=${player.getPlaybackState()}")
                webViewGestureHandler?.setActive(true)
                gestureHandlerView?.setActive(false)
                webViewGestureHandler?.setInteractive(options?.enablePlayGesture == true)
                webViewGestureHandler?.setHorizontalGestureEnabled(options?.enableProgressGesture.isNotFalse())
                webViewGestureHandler?.setRightGestureEnabled(options?.vslideGesture.isNotFalse())
                webViewGestureHandler?.setLeftGestureEnabled(options?.vslideGesture.isNotFalse())
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Fullscreen changes are followed only while the view is attached.
        PlayerWindowManager.addCallback(serverListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        PlayerWindowManager.removeCallback(serverListener)
        // Detaching from the window also unbinds the player.
        detachPlayer()
    }

    /**
     * Reverses bindPlayer. It removes the six listeners and the web view touch target while
     * iPlayer can still be found, then drops both handlers and the bound view. pageId and playerId
     * are kept.
     */
    fun detachPlayer() {
        removeCallbacks(autoHideRunnable)
        iPlayer?.run {
            removeListener(infoListener)
            removeListener(bufferListener)
            removeListener(errorListener)
            removeListener(playerStateListener)
            removeListener(progressListener)
            removeListener(backgroundPlaybackListener)
            val pageView = getPageCore()
            val webView = pageView?.pageWebView
            if (pageView != null && webView != null) {
                webView.removeTouchTarget(webViewGestureHandler)
            }
            gestureView.videoGestureHandler = null
        }
        webViewGestureHandler = null
        gestureHandlerView = null
        controller = null
    }

    /**
     * The ids must be set before iPlayer is read, because iPlayer finds the player from them.
     */
    fun bindPlayer(player: DanmuVideoView) {
        controller = player
        pageId = player.getPageId()
        playerId = player.getPlayerId()

        iPlayer?.run {
            addListener(infoListener)
            addListener(bufferListener)
            addListener(errorListener)
            addListener(playerStateListener)
            addListener(progressListener)
            addListener(backgroundPlaybackListener)
            // In state 4 the bars are hidden at once. The thumbnail stays visible unless
            // isAtLeast(4) holds.
            if (getPlaybackState() == 4) {
                hideControlBars()
            }
            thumbView.visibility = if (isAtLeast(4)) View.GONE else View.VISIBLE

            // Two separate handlers share gestureHandler. One is a touch target on the page web
            // view and the other serves gestureView; updateGestures later activates only one of
            // them.
            webViewGestureHandler = VideoTouchHandler(player, gestureHandler)
            gestureHandlerView = VideoTouchHandler(player, gestureHandler)
            val pageView = getPageCore()
            val webView = pageView?.pageWebView
            if (pageView != null && webView != null) {
                webView.addTouchTarget(webViewGestureHandler)
            }
            gestureView.videoGestureHandler = gestureHandlerView
            options?.let {
                applyOptions(it)
            }
        }
    }

    /**
     * true shows the progress layout, and false hides it but keeps its space. Any other value
     * shows it only when the seek bar is wider than 240dp; e.g. at density 3 that means wider than
     * 720 px.
     */
    private fun updateProgressLayout(options: PlayerOptions) {
        if (options.showProgress == true) {
            progressLayout.visibility = View.VISIBLE
        } else if (options.showProgress.isFalse()) {
            progressLayout.visibility = View.INVISIBLE
        } else {
            progressLayout.visibility = if (seekBar.width > context.dpToPixels(240)) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Runs only while a player is found. The back button and title appear only in fullscreen, lock
     * and capture follow lockable and capturable, and gestures are refreshed last.
     */
    fun applyOptions(options: PlayerOptions) {
        iPlayer?.let { player ->
            updateControls()

            backBtn.visibility = if (isFullscreen()) View.VISIBLE else View.GONE
            titleView.text = options.title
            titleView.visibility = if (isFullscreen()) View.VISIBLE else View.INVISIBLE

            danmuBtn.visibility = options.getDanmuBtnVisibility()
            danmuBtn.isSelected = player.isDanmuEnabled
            mutedBtn.visibility = options.getMutedBtnVisibility()
            mutedBtn.isSelected = player.isMuted()
            fullscreenBtn.visibility = options.getFullscreenBtnVisibility()
            fullscreenBtn.isSelected = PlayerWindowManager.isFullscreenPlayer(player.getPageId(), player.getPlayerId())

            lockBtn.visibility = if (lockable) View.VISIBLE else View.GONE
            lockBtn.isSelected = player.isLocking
            captureBtn.visibility = if (capturable) View.VISIBLE else View.GONE

            backgroundPlayBtn.visibility = if (options.showBackgroundPlaybackButton == true) View.VISIBLE else View.GONE

            thumbView.visibility = if (player.isPlaying()) View.GONE else View.VISIBLE

            updateGestures()
        }
    }

    /**
     * Picks the play button from the option, then sets the layout by state. State 2 shows the
     * spinner and hides the centre view. States 0, 1 and 3 show either the centre view with the
     * bars hidden, or the bars. Other states show the bars only when controls is not false.
     */
    fun updateControls() {
        options?.let { options ->
            playBottomBtnView = when (options.getPlayButtonPosition()) {
                "center" -> {
                    playBottomBtn.visibility = View.GONE
                    playCenterBtn
                }
                else -> {
                    playCenterBtn.visibility = View.GONE
                    playBottomBtn
                }
            }
            bufferingView.visibility = if (iPlayer?.getPlaybackState() == 2) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // In state 2 the centre view is hidden and the bars are left as they are.
            if (iPlayer?.getPlaybackState() == 2) {
                playCenterView.visibility = View.GONE
                return@let
            }
            if (contains(iPlayer?.getPlaybackState(), 0, 1, 3)) {
                if (options.showCenterPlayBtn.isNotFalse()) {
                    playCenterView.visibility = View.VISIBLE
                    playCenterBtn.visibility = View.VISIBLE
                    playCenterBtn.alpha = 1f
                    centerDurationTv.visibility = View.VISIBLE
                    topBar.visibility = View.GONE
                    bottomBar.visibility = View.GONE
                    return@let
                } else {
                    playCenterView.visibility = View.GONE
                    playCenterBtn.visibility = View.GONE
                    centerDurationTv.visibility = View.GONE
                    topBar.visibility = View.VISIBLE
                    bottomBar.visibility = View.VISIBLE
                    playBottomBtnView.visibility = if (options.showPlayBtn.isNotFalse()) View.VISIBLE else View.GONE
                    updateProgressLayout(options)
                    return@let
                }
            } else if (options.controls.isNotFalse()) {
                topBar.visibility = View.VISIBLE
                bottomBar.visibility = View.VISIBLE
                playBottomBtnView.visibility = if (options.showPlayBtn.isNotFalse()) View.VISIBLE else View.GONE
                // When the centre button is the play button, the centre view follows its
                // visibility.
                if (playBottomBtnView == playCenterBtn) {
                    playCenterView.visibility = playBottomBtnView.visibility
                }
                updateProgressLayout(options)
                return@let
            } else {
                topBar.visibility = View.GONE
                bottomBar.visibility = View.GONE
                return@let
            }
        }
    }

    /**
     * Re-runs updateControls because the automatic progress layout depends on the seek bar's
     * width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateControls()
    }

    /**
     * Matches the thumbnail's scaling to the video's fit mode; any other mode leaves it unchanged.
     */
    fun setObjectFitMode(fitMode: String) {
        when (fitMode) {
            "fill" -> {
                thumbView.scaleType = ImageView.ScaleType.FIT_XY
            }
            "contain" -> {
                thumbView.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            "cover" -> {
                thumbView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }
    }

    fun setOnControlBarsToggleListener(listener: ControlBarsToggleListener?) {
        toggleListener = listener
    }

    /**
     * This and the properties below are initialised after the init block, so they cannot be used
     * while init runs. The listeners set up in init read them only later, at click or lifecycle
     * time.
     */
    private val autoHideRunnable = Runnable {
        hideControlBars()
    }
    private val infoListener = object : Player.OnInfoListener {
        override fun onInfo(player: Player, what: Int, extra: Int) {
            FinAppTrace.d(TAG, "onInfo what=$what extra=$extra")
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    FinAppTrace.d(TAG, "onInfo BUFFERING_START")
                    bufferingView.visibility = View.VISIBLE
                }
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    FinAppTrace.d(TAG, "onInfo BUFFERING_END")
                    bufferingView.visibility = View.GONE
                }
                // Metadata updates refresh both time labels.
                MediaPlayer.MEDIA_INFO_METADATA_UPDATE -> {
                    positionTv.text = formatTime(player.getCurrentPosition().orZero())
                    durationTv.text = formatTime(player.getDuration().orZero())
                }
            }
        }
    }
    private val bufferListener = object : Player.OnBufferingUpdateListener {
        override fun onBufferingUpdate(player: Player, percent: Int) {
            // The buffered percent is scaled to the duration. E.g. 25 % of 200000 ms gives 50000.
            seekBar.secondaryProgress = (percent / 100f * player.getDuration()).toInt()
        }
    }
    private val errorListener = object : Player.OnErrorListener {
        override fun onError(player: Player, what: Int, extra: Int, message: String?) {
            bufferingView.visibility = View.GONE
            Toast.makeText(context, "error($what, $extra)", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Button selection follows isPlaying in every state, before the per-state work.
     */
    private val playerStateListener = Player.OnStateChangeListener { player, state ->
        FinAppTrace.d(TAG, "onStateChangedAtMainThread state=$state")
        val playing = player.isPlaying()
        playCenterBtn.isSelected = playing
        playBottomBtn.isSelected = playing
        when (state) {
            // State 2 disables both play buttons and shows the spinner.
            2 -> {
                playCenterBtn.isEnabled = false
                updateControls()
                playBottomBtn.isEnabled = false
                bufferingView.visibility = View.VISIBLE
            }
            // State 3 enables the buttons, fills the time labels and sets the seek bar's max to
            // the duration.
            3 -> {
                playCenterBtn.isEnabled = true
                centerDurationTv.text = formatTime(player.getDuration())
                playBottomBtn.isEnabled = true
                bufferingView.visibility = View.GONE
                val duration = player.getDuration().orZero()
                positionTv.text = formatTime(player.getCurrentPosition().orZero())
                durationTv.text = formatTime(duration)
                seekBar.max = duration
                updateControls()
            }
            // State 4 hides the centre duration and thumbnail, then shows the bars with the
            // auto-hide timer.
            4 -> {
                centerDurationTv.visibility = View.GONE
                thumbView.visibility = View.GONE
                updateControls()
                updateGestures()
                showControlBars()
            }
            // States 5 and 7 show the bars without auto-hide.
            5 -> {
                showControlBars(false)
            }
            // State 6 resets the position to zero and shows the thumbnail again.
            6 -> {
                positionTv.text = formatTime(0)
                seekBar.progress = 0
                thumbView.visibility = View.VISIBLE
                updateGestures()
            }
            0, 1 -> {
                updateControls()
            }
            -1, 8 -> {
                // States -1 and 8 also drop the bound view, so handlers that need it stop until
                // bindPlayer runs again.
                thumbView.visibility = View.VISIBLE
                updateGestures()
                controller = null
            }
            7 -> {
                thumbView.visibility = View.VISIBLE
                showControlBars(false)
            }
        }
    }
    private var toggleListener: ControlBarsToggleListener? = null
    /**
     * Every listener receives the event. Only the one whose page id and player id match reacts.
     */
    private val serverListener = object : PlayerWindowManager.FullscreenListener {
        override fun onFullscreenChanged(pageId: Int, playerId: String, isFullscreen: Boolean, orientation: Int) {
            iPlayer?.let { player ->
                if (player.getPageId() == pageId && player.getPlayerId() == playerId) {
                    updateGestures()
                    fullscreenBtn.isSelected = isFullscreen
                }
            }
        }
    }
    /**
     * The labels use the player's own position and duration, while the bar uses the given progress
     * and max. The thumb is left alone during a user drag.
     */
    private val progressListener = object : Player.OnPositionChangeListener {
        override fun onPositionChanged(player: Player, progress: Int, max: Int) {
            positionTv.text = formatTime(player.getCurrentPosition().orZero())
            durationTv.text = formatTime(player.getDuration().orZero())
            seekBar.max = max
            if (!seekListener.isTracking()) {
                seekBar.progress = progress
            }
        }
    }
    /**
     * Entering background playback fades the bars out. The background playback mask shows only during it.
     */
    private val backgroundPlaybackListener = object : Player.OnBackgroundPlaybackChangeListener {
        override fun onBackgroundPlaybackChanged(player: Player, isBackgroundPlayback: Boolean) {
            if (isBackgroundPlayback) {
                hideControlBars()
            }
            backgroundPlaybackMaskView.visibility = if (isBackgroundPlayback) View.VISIBLE else View.GONE
        }
    }
    interface ControlBarsToggleListener {
        fun onControlBarsToggled(player: PlayerContext, show: Boolean)
    }
    /**
     * Built together with the controller, so the Activity cast and the audio service lookup happen
     * once, at construction.
     */
    private val gestureHandler = object : GestureListener {
        private val window = context.let { it as Activity }.window
        private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        private val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        private val minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            0
        }
        // The indicator has 20 steps, and volumeStep is the volume range per step. E.g. volumes 0
        // to 15 give 0.75, so volume 9 shows as 12. brightnessStep is 0.05, so brightness 0.5
        // shows as 10.
        private val indicatorMax = 20
        private val volumeStep = (maxVolume - minVolume).toFloat() / indicatorMax
        private val brightnessStep = 1f / indicatorMax

        private fun activeGestureName() = when {
            gestureHandlerView?.isActive == true -> "GestureView"
            webViewGestureHandler?.isActive == true -> "GestureHandler"
            else -> "Unknown"
        }

        // While locked, a tap only fades the lock button out, or in with its own 4000 ms hide.
        // Otherwise it toggles the bars by whether the top bar is GONE.
        override fun onSingleTap() {
            FinAppTrace.d(TAG, "onSingleTap(${activeGestureName()})")
            controller?.appendLog("onSingleTap ")
            val player = iPlayer
            if (lockable && player?.isLocking == true) {
                lockBtn.run {
                    if (isVisible()) {
                        hideView(this)
                    } else {
                        fadeInView(this, true)
                    }
                }
                return
            }
            FinAppTrace.d(TAG, "onSingleTap isControlBarsShowing=${isTopBarHidden()}")
            if (isTopBarHidden()) {
                showControlBars()
            } else {
                hideControlBars()
            }
        }

        // Needs the play gesture option to be true, then toggles play the same way as the play
        // buttons.
        override fun onDoubleTap() {
            FinAppTrace.d(TAG, "onDoubleTap(${activeGestureName()})")
            if (options?.isPlayGestureEnable() != true) {
                FinAppTrace.d(TAG, "onDoubleTap ret")
                return
            }
            iPlayer?.let { player ->
                if (player.getPlaybackState() == 4) {
                    player.pause()
                } else {
                    player.startPlayback(context)
                }
            }
        }

        override fun onVolumeStart() {
            FinAppTrace.d(TAG, "onVolumeStart(${activeGestureName()})")
            indicatorView.apply {
                show(R.drawable.fin_ic_volume_indicator, indicatorMax)
                setProgress((audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / volumeStep).toInt())
            }
        }

        // delta is a fraction of the volume range added to the current level, then truncated and
        // clamped. E.g. at 9 in 0 to 15, delta 0.1 gives 10.5, so 10.
        override fun onVolumeChange(delta: Float) {
            val target = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + delta * (maxVolume - minVolume)).toInt()
            val volume = Math.max(Math.min(target, maxVolume), minVolume)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            indicatorView.setProgress((volume / volumeStep).toInt())
        }

        override fun onVolumeEnd() {
            FinAppTrace.d(TAG, "onVolumeEnd(${activeGestureName()})")
            indicatorView.hide()
        }

        override fun onBrightnessStart() {
            FinAppTrace.d(TAG, "onBrightnessStart(${activeGestureName()})")
            val window = this.window
            indicatorView.apply {
                show(R.drawable.fin_ic_brightness, indicatorMax)
                setProgress((window.attributes.screenBrightness / brightnessStep).toInt())
            }
        }

        // Brightness is clamped to 0 to 1 and written back by assigning the attributes, which the
        // window needs before it applies the change.
        override fun onBrightnessChange(delta: Float) {
            val attrs = window.attributes.apply {
                screenBrightness = Math.min(Math.max(0f, screenBrightness + delta), 1f)
            }
            window.attributes = attrs
            indicatorView.setProgress((attrs.screenBrightness / brightnessStep).toInt())
        }

        override fun onBrightnessEnd() {
            FinAppTrace.d(TAG, "onBrightnessEnd(${activeGestureName()})")
            indicatorView.hide()
        }

        // Seeking is allowed only in states 3, 4, 5 and 7. A player in state 4 is paused for the
        // drag and flagged so onSeekEnd can restart it. A visible indicator marks an active
        // seek.
        override fun onSeekStart() {
            iPlayer?.let { player ->
                if (contains(player.getPlaybackState(), 3, 4, 5, 7)) {
                    if (player.getPlaybackState() == 4) {
                        player.pause()
                        player.putFlag(KEY_WILL_START_AFTER_SEEKING_FLAG, true)
                    }
                    seekingIndicatorView.visibility = View.VISIBLE
                }
            }
        }

        // Changes are ignored unless onSeekStart accepted the seek. A full delta of 1 spans at
        // most 60000 ms. E.g. at 30000 of 200000, delta 0.25 moves to 45000; at 15000 of 20000,
        // delta 0.5 gives 25000, clamped to 20000. Each change seeks at once.
        override fun onSeekChange(delta: Float) {
            if (seekingIndicatorView.visibility != View.VISIBLE) {
                return
            }
            iPlayer?.let { player ->
                val position = player.getCurrentPosition()
                val clampedDuration = Math.min(60000, player.getDuration())
                val seek = (position + clampedDuration * delta).toInt()
                val newPosition = Math.max(0, Math.min(player.getDuration(), seek))
                seekingIndicatorView.text = formatTime(newPosition)
                positionTv.text = formatTime(newPosition)
                seekBar.progress = newPosition
                player.seekTo(newPosition)
            }
        }

        // Ends a seek. Playback restarts only if onSeekStart paused it.
        // The flag is cleared either way.
        override fun onSeekEnd() {
            seekingIndicatorView.visibility = View.GONE
            iPlayer?.let { player ->
                if (player.getFlag(KEY_WILL_START_AFTER_SEEKING_FLAG)) {
                    player.play()
                }
                player.putFlag(KEY_WILL_START_AFTER_SEEKING_FLAG, false)
            }
        }
    }
    /**
     * Declared after init, so these null initialisers run after the init block; any value assigned
     * to them in init would be overwritten.
     */
    private var webViewGestureHandler: VideoTouchHandler? = null
    private var gestureHandlerView: VideoTouchHandler? = null

    companion object {
        private const val TAG = "VideoController"
        private const val KEY_WILL_START_AFTER_SEEKING_FLAG = "key_will_start_after_seeking"
        /**
         * Pads minutes and seconds to at least two digits.
         */
        private val timeFormat = DecimalFormat("00")
    }

    inner class CaptureClickListener(private val context: Context) : View.OnClickListener {

        /**
         * Asks the player for a frame. When the saved file exists, it shows a toast naming the
         * folder and a 120dp-wide preview with the frame's aspect for 6000 ms, and a tap on the
         * preview shares the image.
         */
        override fun onClick(view: View?) {
            iPlayer?.setFrameCallback { bitmap, file, uri, originWidth, originHeight, _ ->
                if (file.exists()) {
                    Toast.makeText(context, context.getString(R.string.fin_applet_media_toast_capture_result, file.parent),
                        Toast.LENGTH_SHORT
                    ).show()

                    val width = context.dp2px(120)
                    // Height keeps the source ratio using integer maths. E.g. 1920x1080 at density
                    // 3 gives 360 wide and 360*1080/1920 = 202 high.
                    val height = width * originHeight / originWidth

                    val layoutParams = captureResultView.layoutParams as ViewGroup.LayoutParams
                    layoutParams.width = width
                    layoutParams.height = height
                    captureResultView.requestLayout()

                    captureResultIv.setImageBitmap(bitmap)
                    captureResultView.visibility = View.VISIBLE
                    // Hides the preview and drops its bitmap after 6000 ms.
                    captureResultView.postDelayWithRemember(6000L) {
                        captureResultView.visibility = View.GONE
                        captureResultIv.setImageDrawable(null)
                    }

                    captureResultIv.setOnClickListener(ShareImageClickListener(uri))
                }
            }
        }

        inner class ShareImageClickListener(val uri: Uri) : View.OnClickListener {
            override fun onClick(view: View?) {
                shareImage(view)
            }

            /**
             * Sends the saved image's uri with ACTION_SEND as image/jpeg, started from the
             * listener's context.
             */
            fun shareImage(rootView: View?) {
                val context = context
                context.startActivity(Intent().also {
                    val action = Intent.ACTION_SEND
                    it.apply {
                        putExtra(Intent.EXTRA_STREAM, uri)
                        type = "image/jpeg"
                        this.action = action
                    }
                })
            }
        }
    }

    /**
     * Sets GONE when the animation ends, then leaves the animator.
     */
    class HideViewOnAnimationEnd(private val view: View) : SelfRemovingAnimatorListener() {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)

            view.visibility = View.GONE
        }
    }

    /**
     * Sets VISIBLE when the animation starts, then leaves the animator on end or cancel.
     */
    class ShowViewOnAnimationStart(private val view: View) : SelfRemovingAnimatorListener() {

        override fun onAnimationStart(animator: Animator?) {
            super.onAnimationStart(animator)

            view.visibility = View.VISIBLE
        }
    }

    /**
     * After the wrapped end, posts the runnable 4000 ms later and tags it on the view, so a later
     * animateAlpha on that view can cancel it.
     */
    private class DelayedDismissAnimator(
        animCallback: Animator.AnimatorListener?,
        val view: View,
        private val runnable: Runnable?,
        outAnimCallback: Animator.AnimatorListener?
    ) : AnimatorListenerWrapper(animCallback) {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            runnable?.let {
                val delayMills = 4000L
                view.postDelayed(it, delayMills)
                view.setTag(R.id.fin_applet_animation_delay_runnable, it)
            }
        }
    }

    class HideViewAfterAnimation(private val view: View) : SelfRemovingAnimatorListener() {
        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            view.visibility = View.GONE
        }
    }

    class ShowViewAfterAnimationStart(private val view: View) : SelfRemovingAnimatorListener() {
        override fun onAnimationStart(animator: Animator?) {
            super.onAnimationStart(animator)
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Runs the callback on end; unlike the classes above, it stays on the animator.
     */
    class AnimationEndCallback(private val callback: () -> Unit) : AnimatorListenerAdapter() {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            callback()
        }
    }
}
