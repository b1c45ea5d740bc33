/*
 * Moves one video player at a time between its inline place in a page and a shared full-screen
 * player view laid over the activity's content, rotating and restyling the window to match.
 * enterFullscreen stores the prior orientation, system UI flags and cutout mode in a single
 * pending record. It then waits for the player's context before showing the overlay, applying a
 * window strategy and attaching a focus listener. exitFullscreen clears that record first, hands
 * the context back to the inline view found through the registered containers, and restores
 * orientation and window through the strategy picked from the same orientation pair. Registered
 * callbacks hear of both transitions, and only one pending record is kept in this singleton.
 */
package com.syvonix.lib.applet.media.video.server

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.util.SparseArray
import android.view.ViewTreeObserver
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.d.screen.copyForEach as forEachCopy
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.FullscreenPlayer
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.getActivityOrientationForFullscreen
import java.lang.ref.WeakReference
import java.util.LinkedList

internal object VideoFullscreenManager {

    /**
     * Called on every enter and exit; on exit the orientation argument is always 0, on enter it is
     * the activity's requested orientation after rotation.
     */
    fun interface FullscreenCallback {
        fun onPlayerFullscreenChanged(pageId: Int, playerId: String, fullscreen: Boolean, orientation: Int)
    }

    /**
     * Snapshot of what enterFullscreen changed, kept so exitFullscreen can put it back;
     * pendingFullscreen is set false on exit so a player-context callback still in flight does
     * nothing.
     */
    private data class PendingFullscreenInfo(
        val pageId: Int,
        val playerId: String,
        var pendingFullscreen: Boolean,
        var oldOrientationIfNeedRotate: Int,
        val oldSystemUiVisibility: Int,
        val cutoutMode: Int
    )

    /**
     * Every exit follows an enter that sets this, so the initial value is replaced before it is
     * ever read.
     */
    private var savedOrientation: Int = Configuration.ORIENTATION_PORTRAIT      // 进入全屏之前的屏幕的方向
    /**
     * Non-null from the moment a player is asked to go fullscreen until exit; isFullscreen and
     * isPendingPlayer read only this field.
     */
    private var pendingFullscreen: PendingFullscreenInfo? = null
    /**
     * Inline containers keyed by pageCoreId, one per page; registering a second container for the
     * same page replaces the first.
     */
    private val players = SparseArray<VideoPlayerContainer>()
    /**
     * Listeners without duplicates (addCallback checks contains first), notified in insertion
     * order.
     */
    private val callbacks = LinkedList<FullscreenCallback>()

    fun getPlayerView(activity: Activity): FullscreenPlayer {
        return getOrCreatePlayerView(activity)
    }

    fun enterFullscreen(activity: Activity, pageId: Int, playerId: String, orientation: Int) {
        // A repeat call for the player already pending must not overwrite the saved orientation,
        // which by then may be the fullscreen one, so exit still returns to the orientation from
        // before any fullscreen.
        if (!isPendingPlayer(pageId, playerId)) {
            savedOrientation = activity.requestedOrientation
        }
        // Same reasoning for system UI flags and cutout mode: on a repeat call the window already
        // carries fullscreen values, so the first snapshot is reused.
        val previousInfo = if (isPendingPlayer(pageId, playerId)) pendingFullscreen else null
        val oldRequestedOrientation = activity.requestedOrientation
        val oldSystemUiVisibility = previousInfo?.oldSystemUiVisibility
            ?: activity.window.decorView.systemUiVisibility
        // Before Android P there is no cutout attribute, so the default mode is stored and the
        // strategies skip restoring it.
        val oldCutoutMode = previousInfo?.cutoutMode ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.attributes.layoutInDisplayCutoutMode
        } else {
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }

        val info = PendingFullscreenInfo(
            pageId,
            playerId,
            true,
            oldRequestedOrientation,
            oldSystemUiVisibility,
            oldCutoutMode
        )
        // Set before the asynchronous context lookup so an exit called meanwhile finds this record
        // and clears its flag.
        pendingFullscreen = info

        PlayerServiceManager.obtainPlayerContext(
            pageId,
            playerId,
        ) {
            // Bail out if exitFullscreen ran between the request and this callback.
            if (!info.pendingFullscreen) return@obtainPlayerContext
            val pv = getOrCreatePlayerView(activity)
            // Maps the caller's angle: -1 lets the player context decide, -90 gives reverse
            // landscape, 90 landscape, and any other value, such as 0, portrait.
            val newRequestedOrientation =
                when (orientation) {
                    -1 -> {
                        it.getActivityOrientationForFullscreen()
                    }
                    -90 -> {
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    }
                    90 -> {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                    else -> {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            activity.requestedOrientation = newRequestedOrientation
            // The player context now renders into the overlay; exitFullscreen later points it back
            // at the inline view.
            it.view = pv.showFullscreen()
            // Strategy chosen from the orientation before and after rotation; for example,
            // landscape to landscape leaves FLAG_FULLSCREEN alone and only hides the system bars.
            selectStrategy(oldRequestedOrientation, newRequestedOrientation)
                .applyFullscreen(activity)
            // Keeps the bars hidden after the window regains focus; attach ignores repeat calls
            // while already attached.
            focusListener.attach(activity)

            callbacks.forEachCopy { c ->
                c.onPlayerFullscreenChanged(pageId, playerId, true, activity.requestedOrientation)
            }
        }

    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun exitFullscreen(activity: Activity) {
        val pendingFullscreenState =
            pendingFullscreen ?: return
        // Cleared before any other step so isFullscreen is false from here on, including inside
        // the callbacks below, and the focus listener stops reapplying flags.
        pendingFullscreen = null
        pendingFullscreenState.pendingFullscreen = false

        // hideFullScreen returns the context that was shown, carrying its own page and player ids.
        val hidePlayerContext =
            getOrCreatePlayerView(activity).hideFullScreen()

        val oldRequestedOrientation = activity.requestedOrientation
        // Rotation is restored first, while oldRequestedOrientation keeps the fullscreen
        // orientation for strategy selection below.
        activity.requestedOrientation = savedOrientation
        // If no context exists for those ids, the view rebinding is skipped but the window restore
        // still runs.
        PlayerServiceManager.getPlayerContext(hidePlayerContext.pageId, hidePlayerContext.playerId)?.let {
            val oldPlayer = players[pendingFullscreenState.pageId]
            val oldPlayerView = oldPlayer.findView(pendingFullscreenState.playerId)
            it.view = oldPlayerView
            it.fullscreen = false
        }

        // Same argument order as on entry (before fullscreen, during fullscreen), so normally the
        // same strategy undoes what it applied; portrait then landscape picks fullscreenStrategy
        // both times.
        selectStrategy(savedOrientation, oldRequestedOrientation)
            .restoreWindow(activity, pendingFullscreenState)

        focusListener.detach()

        callbacks.forEachCopy { c ->
            c.onPlayerFullscreenChanged(pendingFullscreenState.pageId, pendingFullscreenState.playerId, false, 0)
        }
    }

    /**
     * True from enterFullscreen until exitFullscreen, even before the player context arrives and
     * the overlay is visible.
     */
    fun isFullscreen(): Boolean {
        return pendingFullscreen != null
    }

    fun isPendingPlayer(pageId: Int, playerId: String): Boolean {
        return isFullscreen()
                && pendingFullscreen?.pageId == pageId
                && pendingFullscreen?.playerId == playerId
    }

    fun registerPlayer(vpc: VideoPlayerContainer) {
        players.put(vpc.pageCoreId, vpc)
    }

    fun unregisterPlayer(vpc: VideoPlayerContainer) {
        players.remove(vpc.pageCoreId)
    }

    /**
     * contains compares with equals, so passing the same callback instance twice registers it
     * once.
     */
    fun addCallback(callback: FullscreenCallback) {
        if (callbacks.contains(callback)) return
        callbacks.add(callback)
    }

    fun removeCallback(callback: FullscreenCallback) {
        if (!callbacks.contains(callback)) return
        callbacks.remove(callback)
    }

    /**
     * One overlay per activity, found by a fixed id under the content frame; it is created and
     * added at full size on first use and reused afterwards.
     */
    private fun getOrCreatePlayerView(activity: Activity): FullscreenPlayer {
        val decor = activity.findViewById<FrameLayout>(android.R.id.content)
        val existingView = decor.findViewById<FullscreenPlayer>(R.id.fin_applet_player_window)
        return if (existingView != null) {
            existingView
        } else {
            FullscreenPlayer(activity).apply {
                id = R.id.fin_applet_player_window
                decor.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
        }
    }

    /**
     * Pairs the window changes made on entry with their undo on exit; restoreWindow reads the
     * values captured in PendingFullscreenInfo.
     */
    private interface FullscreenStrategy {
        fun applyFullscreen(activity: Activity)
        fun restoreWindow(activity: Activity, info: PendingFullscreenInfo)
    }

    /**
     * Adds FLAG_FULLSCREEN, hides status and navigation bars with sticky immersive flags, and on P
     * and later lets content extend into short-edge cutouts.
     */
    private val fullscreenStrategy = object : FullscreenStrategy {

        override fun applyFullscreen(activity: Activity) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        override fun restoreWindow(activity: Activity, info: PendingFullscreenInfo) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.decorView.systemUiVisibility = info.oldSystemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode = info.cutoutMode
            }
        }
    }

    /**
     * Same bar hiding and cutout change but without FLAG_FULLSCREEN, so its restore does not clear
     * that flag; chosen when a landscape page stays landscape.
     */
    private val immersiveStrategy = object : FullscreenStrategy {
        override fun applyFullscreen(activity: Activity) {
            activity.window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        override fun restoreWindow(activity: Activity, info: PendingFullscreenInfo) {
            activity.window.decorView.systemUiVisibility = info.oldSystemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode = info.cutoutMode
            }
        }
    }

    /**
     * Like fullscreenStrategy, but first lets a FinAppHomeActivity's container prepare for
     * fullscreen; chosen when going from landscape to portrait.
     */
    private val homeStrategy = object : FullscreenStrategy {
        override fun applyFullscreen(activity: Activity) {
            if (activity is FinAppHomeActivity) {
                activity.finAppletContainer.prepareVideoFullscreen()
            }
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        override fun restoreWindow(activity: Activity, info: PendingFullscreenInfo) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.decorView.systemUiVisibility = info.oldSystemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode = info.cutoutMode
            }
        }
    }

    /**
     * Only a landscape or sensor-landscape start varies the result: landscape or reverse landscape
     * targets give immersiveStrategy, portrait gives homeStrategy, anything else
     * fullscreenStrategy; every other start gives fullscreenStrategy.
     */
    private fun selectStrategy(oldRequestedOrientation: Int, newRequestedOrientation: Int): FullscreenStrategy = when (oldRequestedOrientation) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, -> {
            when (newRequestedOrientation) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> fullscreenStrategy
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> fullscreenStrategy
                else -> fullscreenStrategy
            }
        }

        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, -> {
            when (newRequestedOrientation) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> immersiveStrategy
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> homeStrategy
                else -> fullscreenStrategy
            }
        }

        else -> fullscreenStrategy
    }

    /**
     * Holds the activity only weakly; attach registers on the decor view's tree observer at most
     * once until detach clears the reference.
     */
    private abstract class FullscreenFocusListener : ViewTreeObserver.OnWindowFocusChangeListener {
        private var activityRef: WeakReference<Activity>? = null

        fun attach(activity: Activity) {
            if (activityRef != null) return

            activityRef = WeakReference(activity)
            activity.window.decorView.viewTreeObserver.addOnWindowFocusChangeListener(this)
        }

        fun detach() {
            activityRef?.get()?.window?.decorView?.viewTreeObserver?.removeOnWindowFocusChangeListener(this)
            activityRef?.clear()
            activityRef = null
        }

        /**
         * Focus events arriving after the activity has been collected are dropped.
         */
        override fun onWindowFocusChanged(hasFocus: Boolean) {
            val activity = activityRef?.get() ?: return
            onActivityFocusChanged(activity, hasFocus)
        }

        abstract fun onActivityFocusChanged(activity: Activity, hasFocus: Boolean)
    }

    /**
     * When focus returns while still fullscreen, sets the same bar-hiding flags the strategies
     * use, so the bars are hidden again.
     */
    private val focusListener = object : FullscreenFocusListener() {
        override fun onActivityFocusChanged(activity: Activity, hasFocus: Boolean) {
            if (isFullscreen() && hasFocus) {
                activity.window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }
}
