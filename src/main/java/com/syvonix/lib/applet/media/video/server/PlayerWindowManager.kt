/*
 * Moves a video player into a shared full-window container on the activity's content view and
 * back, changing the requested orientation and system UI flags along the way. startFullscreen
 * saves the current orientation, systemUiVisibility and cutout mode in pendingInfo, attaches the
 * player to the container, applies a style chosen by selectStyle, registers the focus listener and
 * notifies listeners. stopFullscreen uses that snapshot to reverse each step, then reattaches the
 * player to the surface from the VideoPlayerContext registered for the page. pendingInfo is a
 * single slot, so only one fullscreen session is tracked at a time, and stopFullscreen does
 * nothing unless startFullscreen ran first.
 */
package com.syvonix.lib.applet.media.video.server

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.util.SparseArray
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.copyForEach as forEachCopy
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.PlayerContainer
import com.syvonix.lib.applet.media.video.VideoPlayerContext
import com.syvonix.lib.applet.media.video.activityOrientationForFullscreen
import com.syvonix.uniplugins_mopsdk.R
import java.lang.ref.WeakReference
import java.util.LinkedList

internal object PlayerWindowManager {

    /**
     * Contexts keyed by pageId; a second context with the same pageId replaces the first, and
     * removeVpc drops whatever entry has that pageId, even if it is another instance.
     */
    private val vpcMap = SparseArray<VideoPlayerContext>()
    /**
     * A non-null value means a fullscreen session is active; it holds what stopFullscreen must
     * restore.
     */
    private var pendingInfo: PendingFullscreenInfo? = null

    /**
     * Adds FLAG_FULLSCREEN plus immersive-sticky flags that hide the status and navigation bars,
     * and on API 28+ lets content extend into short-edge cutouts; restore clears the flag and
     * writes back the saved visibility and cutout mode.
     */
    private val defaultStyle = object : FullscreenStyle {
        override fun apply(activity: Activity) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        override fun restore(activity: Activity, info: PendingFullscreenInfo) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.decorView.systemUiVisibility = info.oldSystemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode = info.cutoutMode
            }
        }
    }

    /**
     * Sets the same visibility and cutout flags as defaultStyle but never touches FLAG_FULLSCREEN,
     * in apply or in restore.
     */
    private val immersiveStyle = object : FullscreenStyle {
        override fun apply(activity: Activity) {
            activity.window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        override fun restore(activity: Activity, info: PendingFullscreenInfo) {
            activity.window.decorView.systemUiVisibility = info.oldSystemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode = info.cutoutMode
            }
        }
    }

    /**
     * Same as defaultStyle, except that apply first calls prepareVideoFullscreen on the applet
     * container when the activity is a FinAppHomeActivity.
     */
    private val notchStyle = object : FullscreenStyle {
        override fun apply(activity: Activity) {
            if (activity is FinAppHomeActivity) {
                activity.finAppletContainer.prepareVideoFullscreen()
            }
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        override fun restore(activity: Activity, info: PendingFullscreenInfo) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.decorView.systemUiVisibility = info.oldSystemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                activity.window.attributes.layoutInDisplayCutoutMode = info.cutoutMode
            }
        }
    }

    /**
     * Example: old LANDSCAPE with new REVERSE_LANDSCAPE gives immersiveStyle, old USER_LANDSCAPE
     * with new PORTRAIT gives notchStyle, and old PORTRAIT gives defaultStyle whatever the new
     * value is.
     */
    private fun selectStyle(oldOrientation: Int, newOrientation: Int): FullscreenStyle {
        return when (oldOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE -> {
                // Only a landscape origin picks the style from the new orientation
                when (newOrientation) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> immersiveStyle
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> notchStyle
                    else -> defaultStyle
                }
            }
            // Portrait origins and any unlisted origin, such as an unspecified orientation, all
            // get defaultStyle.
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT -> defaultStyle
            else -> defaultStyle
        }
    }

    fun getPlayerWindow(activity: Activity) = findOrCreatePlayerWindow(activity)

    /**
     * Looks for the container by id under android.R.id.content and adds a MATCH_PARENT one only if
     * it is missing, so repeated calls on one activity reuse the same container.
     */
    private fun findOrCreatePlayerWindow(activity: Activity): PlayerContainer {
        val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
        return rootView.findViewById(R.id.fin_applet_player_window) ?:
                PlayerContainer(activity).also {
                    it.id = R.id.fin_applet_player_window
                    val layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    rootView.addView(it, layoutParams)
                }
    }

    /**
     * orientation -1 uses the player's activityOrientationForFullscreen, 90 maps to landscape, -90
     * to reverse landscape, and any other value, including 0, maps to portrait.
     */
    fun startFullscreen(activity: Activity, pageId: Int, playerId: String, orientation: Int) {
        FinAppTrace.d(
            "PlayerWindowManager",
            "startFullscreenMode(pageId=$pageId, playerId=$playerId) systemUiVisibility=${activity.window.decorView.systemUiVisibility}"
        )
        // Read before anything is changed, because it is needed both to restore on exit and to
        // pick the style below.
        val oldOrientationIfNeedRotate = activity.requestedOrientation
        val oldSystemUiVisibility = activity.window.decorView.systemUiVisibility
        // Before API 28 the default mode is recorded, and restore only writes the mode back on API
        // 28+.
        val cutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.attributes.layoutInDisplayCutoutMode
        } else {
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        // Stored before the player lookup, so isFullscreen reports true from here on whether or
        // not a player matches.
        pendingInfo = PendingFullscreenInfo(pageId, playerId, true, oldOrientationIfNeedRotate, oldSystemUiVisibility, cutoutMode)
        PlayerServiceManager.findPlayer(pageId, playerId)?.apply {
            val playerWindow = findOrCreatePlayerWindow(activity)
            val activityOrientation = when (orientation) {
                -1 -> activityOrientationForFullscreen
                90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            activity.requestedOrientation = activityOrientation
            attachPlayer(playerWindow.showFullscreen())
            // The style is chosen from the computed orientation, not from a value read back from
            // the activity.
            selectStyle(oldOrientationIfNeedRotate, activityOrientation).apply(activity)
            // If the listener is already attached, this call is ignored until detach runs.
            focusListener.attach(activity)
            callbacks.forEachCopy {
                // Listeners get the orientation read back from the activity after the request.
                it.onFullscreenChanged(pageId, playerId, true, activity.requestedOrientation)
            }
        }
    }

    /**
     * Clears pendingInfo first, so isFullscreen is already false in the callbacks and in any focus
     * event raised during the rest of this call.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun stopFullscreen(activity: Activity) {
        val info = pendingInfo ?: return
        pendingInfo = null
        FinAppTrace.d("PlayerWindowManager", "stopFullscreenMode(pageId=${info.pageId}, playerId=${info.playerId})")
        info.pendingFullscreen = false
        // If this activity never had a container, one is created here just before hideFullscreen
        // is called on it.
        val playerContainer = findOrCreatePlayerWindow(activity)
        val videoView = playerContainer.hideFullscreen()
        // This is still the fullscreen orientation, so selectStyle below receives the same old/new
        // pair it got at start and picks the style that applied the flags.
        val oldOrientation = activity.requestedOrientation
        activity.requestedOrientation = info.oldOrientation
        // The player is found by the ids of the view that hideFullscreen returns, while the
        // context is looked up by the snapshot's pageId.
        PlayerServiceManager.findPlayer(videoView.getPageId(), videoView.getPlayerId())?.apply {
            val vpc = vpcMap[info.pageId]
            // If no context is registered for the page, or it has no surface for the player, no
            // reattach happens here.
            vpc?.getSurface(info.playerId)?.let { attachPlayer(it) }
            isLocking = false
        }
        selectStyle(info.oldOrientation, oldOrientation).restore(activity, info)
        focusListener.detach()
        callbacks.forEachCopy {
            // Exit is reported with orientation 0.
            it.onFullscreenChanged(info.pageId, info.playerId, false, 0)
        }
    }

    fun isFullscreen() = pendingInfo != null

    fun isFullscreenPlayer(pageId: Int, playerId: String): Boolean {
        // True only for the exact pageId and playerId pair that started the current session.
        return isFullscreen() && pendingInfo?.let { it.pageId == pageId && it.playerId == playerId } == true
    }

    fun addVpc(vpc: VideoPlayerContext) {
        vpcMap.put(vpc.pageId, vpc)
    }

    fun removeVpc(vpc: VideoPlayerContext) {
        vpcMap.remove(vpc.pageId)
    }

    /**
     * Registration is idempotent: addCallback skips a listener that is already present, as judged
     * by equals.
     */
    private val callbacks = LinkedList<FullscreenListener>()

    fun addCallback(callback: FullscreenListener) {
        if (callbacks.contains(callback)) return
        callbacks.add(callback)
    }

    fun removeCallback(callback: FullscreenListener) {
        if (!callbacks.contains(callback)) return
        callbacks.remove(callback)
    }

    interface FullscreenListener {
        fun onFullscreenChanged(pageId: Int, playerId: String, fullscreen: Boolean, orientation: Int)
    }

    /**
     * hashCode and equals cover all six fields; since pendingFullscreen is a var, an instance's
     * hash changes when that flag is flipped.
     */
    class PendingFullscreenInfo(
            val pageId: Int,
            val playerId: String,
            var pendingFullscreen: Boolean,
            val oldOrientation: Int,
            val oldSystemUiVisibility: Int,
            val cutoutMode: Int
    ) {
        override fun hashCode(): Int {
            var result = pageId
            result = 31 * result + playerId.hashCode()
            result = 31 * result + (if (pendingFullscreen) 1 else 0)
            result = 31 * result + oldOrientation
            result = 31 * result + oldSystemUiVisibility
            result = 31 * result + cutoutMode
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PendingFullscreenInfo) return false
            return this.pageId == other.pageId
                    && this.playerId == other.playerId
                    && this.pendingFullscreen == other.pendingFullscreen
                    && this.oldOrientation == other.oldOrientation
                    && this.oldSystemUiVisibility == other.oldSystemUiVisibility
                    && this.cutoutMode == other.cutoutMode
        }

        override fun toString(): String {
            // The oldOrientation field is printed under the label oldOrientationIfNeedRotate.
            return "PendingFullscreenInfo(pageId=$pageId, playerId=$playerId, pendingFullscreen=$pendingFullscreen, oldOrientationIfNeedRotate=$oldOrientation, oldSystemUiVisibility=$oldSystemUiVisibility, cutoutMode=$cutoutMode)"
        }
    }

    /**
     * restore receives the snapshot taken in startFullscreen, and stopFullscreen calls it on the
     * style that selectStyle picks again.
     */
    private interface FullscreenStyle {
        fun apply(activity: Activity)
        fun restore(activity: Activity, info: PendingFullscreenInfo)
    }

    /**
     * When the window gains focus during fullscreen, this reapplies only the visibility flags, not
     * FLAG_FULLSCREEN or the cutout mode; losing focus changes nothing.
     */
    private val focusListener = object : FullscreenFocusListener() {
        override fun applyFullscreen(activity: Activity, fullscreen: Boolean) {
            if (isFullscreen() && fullscreen) {
                activity.window.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    /**
     * Holds the activity weakly, so an attached listener does not keep a finished activity alive.
     */
    private abstract class FullscreenFocusListener : ViewTreeObserver.OnWindowFocusChangeListener {

        private var activityRef: WeakReference<Activity>? = null

        fun attach(activity: Activity) {
            // While one activity is attached, attach calls for any activity, even a different one,
            // are ignored.
            if (activityRef != null) return
            activityRef = WeakReference(activity)
            activity.window.decorView.viewTreeObserver.addOnWindowFocusChangeListener(this)
        }

        fun detach() {
            // If the activity has already been collected, the observer removal is skipped and only
            // the reference is dropped.
            activityRef?.get()?.window?.decorView?.viewTreeObserver?.removeOnWindowFocusChangeListener(this)
            activityRef?.clear()
            activityRef = null
        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            // Focus events that arrive after the activity is gone are ignored.
            activityRef?.get()?.let { applyFullscreen(it, hasFocus) }
        }

        abstract fun applyFullscreen(activity: Activity, fullscreen: Boolean)
    }
}
