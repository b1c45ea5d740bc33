/*
 * Turns raw screen touches on a video view into seek, brightness, volume and tap callbacks on a
 * GestureListener. Each ACTION_DOWN lets every enabled drag gesture record its start point and
 * decide whether the press lies in its screen region. Moves then poll the gestures in list order
 * until one claims the drag, and that gesture receives every later move until up or cancel. A
 * release with no claimed drag goes to the tap detector, which waits one short-animation interval
 * to tell single taps from double taps. All touch handling is skipped while the handler is
 * inactive.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Rect
import android.media.AudioManager
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.syvonix.lib.applet.media.video.gesture.GestureListener
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.utils.MainHandler

internal class VideoTouchHandler(private val view: View,
                                 val gestureListener: GestureListener)
    : PageWebView.TouchTarget {
    /**
     * Call order per gesture: onDown on every press, accepts on each move until the gesture claims
     * the drag, then onStart once, onMove repeatedly, and onEnd on release or cancel.
     */
    private interface GestureTarget {
        fun onDown(rawX: Float, rawY: Float)

        fun onStart(rawX: Float, rawY: Float)

        fun onMove(rawX: Float, rawY: Float)

        fun onEnd(rawX: Float, rawY: Float)

        fun accepts(rawX: Float, rawY: Float): Boolean
    }

    /**
     * pressTimeout comes from config_shortAnimTime in milliseconds and is the window within which
     * a second release counts as a double tap.
     */
    private abstract class TapDetector(context: Context) {

        private val pressTimeout: Long = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        /**
         * Maximum distance in pixels, on each axis, between press and release for the release to
         * count as a tap.
         */
        private val touchSlop: Int
        private var downX: Float = 0.toFloat()
        private var downY: Float = 0.toFloat()
        /**
         * Delayed main-thread runnable whose pending flag is the only state that separates a first
         * release from a second one.
         */
        private val singleTapTimeout = object : Runnable {

            private var pending = false

            val isPending: Boolean
                get() = pending

            fun schedule() {
                MainHandler.handler().postDelayed(this, pressTimeout)
                pending = true
            }

            fun cancel() {
                MainHandler.handler().removeCallbacks(this)
                pending = false
            }

            // Fires the single-tap callback only while still pending. It then clears the flag so
            // the next release starts a fresh wait.
            override fun run() {
                if (pending) {
                    onSingleTapConfirmed()
                }
                pending = false
            }
        }

        init {
            val config = ViewConfiguration.get(context)
            touchSlop = config.scaledTouchSlop
        }

        fun setDownPosition(rawX: Float, rawY: Float) {
            downX = rawX
            downY = rawY
        }

        // A second release within the timeout triggers onDoubleTap; otherwise onSingleTapConfirmed runs once the timeout elapses.
        fun onTouchUp(rawX: Float, rawY: Float) {
            // A release farther than touchSlop from the press on either axis is ignored, and any
            // already pending single tap keeps running.
            if (Math.abs(rawX - downX) <= touchSlop
                    && Math.abs(rawY - downY) <= touchSlop) {
                if (this.singleTapTimeout.isPending) {
                    this.singleTapTimeout.cancel()
                    onDoubleTap()
                } else {
                    this.singleTapTimeout.schedule()
                }
            }
        }

        /**
         * Drops a pending single tap so that neither tap callback fires for this sequence.
         */
        fun onTouchCancel(rawX: Float, rawY: Float) {
            if (this.singleTapTimeout.isPending) {
                this.singleTapTimeout.cancel()
            }
        }

        protected abstract fun onDoubleTap()

        protected abstract fun onSingleTapConfirmed()
    }

    /**
     * Keeps three points: the press point, used by subclasses for slop and direction tests; the
     * point where the drag was claimed; and the last move point, used for per-move deltas.
     */
    private abstract class BaseGesture : GestureTarget {
        private var startX: Float = 0f
        private var startY: Float = 0f
        protected var downX = 0f
        protected var downY = 0f
        private var lastX: Float = 0.toFloat()
        private var lastY: Float = 0.toFloat()

        override fun onDown(rawX: Float, rawY: Float) {
            downX = rawX
            downY = rawY
        }

        override fun onStart(rawX: Float, rawY: Float) {
            startX = rawX
            startY = rawY
            lastX = startX
            lastY = startY
        }

        /**
         * onStart runs at the claiming move's position, so the first delta passed here is measured
         * from that point, not from the press.
         */
        final override fun onMove(rawX: Float, rawY: Float) {
            val deltaX = rawX - lastX
            val deltaY = rawY - lastY
            onScroll(rawX, rawY, deltaX, deltaY)
            lastX = rawX
            lastY = rawY
        }

        protected abstract fun onScroll(currentX: Float, currentY: Float, deltaX: Float, deltaY: Float)

        /**
         * Clears only the press point. Start and last points are overwritten by the next onStart.
         */
        override fun onEnd(rawX: Float, rawY: Float) {
            downX = 0f
            downY = 0f
        }
    }

    /**
     * Scratch buffers reused on every hit test so that no allocation happens per event.
     */
    private val location = IntArray(2)
    private val viewRect = Rect()

    private var touchSlop: Int = 0

    /**
     * Gesture that owns the current drag. It is null between drags, and while it is set, moves
     * bypass all other gestures.
     */
    private var activeGesture: GestureTarget? = null

    private val horizontalGesture: ViewGesture = object : ViewGesture(view) {
        private var inRegion: Boolean = false
        private var seekX: Float = 0f

        // Excludes a touchSlop-wide strip at the left and right edges; the vertical position is
        // not checked.
        override fun checkRegion(rawX: Float, rawY: Float, rectInScreen: Rect) {
            inRegion = rawX > rectInScreen.left + touchSlop
                    && rawX < rectInScreen.right - touchSlop
        }

        // Claims the drag only once horizontal travel from the press exceeds touchSlop and is
        // larger than vertical travel.
        override fun canAccept(rawX: Float, rawY: Float, rectInScreen: Rect): Boolean {
            val deltaX = Math.abs(rawX - downX)
            val deltaY = Math.abs(rawY - downY)
            return inRegion && deltaX > touchSlop && deltaX > deltaY
        }

        override fun onStart(rawX: Float, rawY: Float) {
            super.onStart(rawX, rawY)
            seekX = rawX
            gestureListener.onSeekStart()
        }

        override fun onScroll(currentX: Float, currentY: Float, deltaX: Float, deltaY: Float) {
            // The full usable width maps to 1.0. For example, width 1000 with slop 16 gives 968,
            // so a 10 px move reports about 0.0103. A 9 px move (0.0093) is held back and adds to
            // the next move, because seekX stays put.
            val value = (currentX - seekX) / (view.width - touchSlop * 2)
            if (Math.abs(value) >= 0.01) {
                gestureListener.onSeekChange(value)
                seekX = currentX
            }
        }

        override fun onEnd(rawX: Float, rawY: Float) {
            super.onEnd(rawX, rawY)
            gestureListener.onSeekEnd()
        }
    }

    private val leftGesture: ViewGesture = object : ViewGesture(view) {
        private var inRegion: Boolean = false
        private var range: Int = 0
        private var step: Float = 0.0f
        private var brightnessY: Float = 0.0f

        // Left half of the view, excluding a slop strip at the left edge and the bottom.
        override fun checkRegion(rawX: Float, rawY: Float, rectInScreen: Rect) {
            inRegion = rawX >= rectInScreen.left + touchSlop
                    && rawX < rectInScreen.left + view.width / 2
                    && rawY > rectInScreen.top
                    && rawY < rectInScreen.bottom - touchSlop
        }

        override fun canAccept(rawX: Float, rawY: Float, rectInScreen: Rect): Boolean {
            val deltaX = Math.abs(rawX - downX)
            val deltaY = Math.abs(rawY - downY)
            // Claims the drag only after vertical travel exceeds touchSlop and is larger than
            // horizontal travel.
            return inRegion && deltaY > touchSlop && deltaY > deltaX
        }

        override fun onStart(rawX: Float, rawY: Float) {
            super.onStart(rawX, rawY)
            range = view.height - touchSlop * 2
            // Splits the usable height into 256 brightness steps, so height 600 with slop 16 gives
            // range 568 and a step of about 2.2 px.
            step = range / 256.0f
            brightnessY = rawY
            gestureListener.onBrightnessStart()
        }

        override fun onScroll(currentX: Float, currentY: Float, deltaX: Float, deltaY: Float) {
            val brightness = currentY - brightnessY
            if (Math.abs(brightness) >= step) {
                // Negated so that dragging up reports a positive change. Moving 5 px up with range
                // 568 reports about +0.0088.
                gestureListener.onBrightnessChange(-brightness / range)
                brightnessY = currentY
            }
        }

        override fun onEnd(rawX: Float, rawY: Float) {
            super.onEnd(rawX, rawY)
            gestureListener.onBrightnessEnd()
        }
    }

    private val rightGesture: ViewGesture = object : ViewGesture(view) {
        private var inRegion: Boolean = false
        private var step: Float = 0.0f
        private var range: Int = 0
        private var volumeY: Float = 0.0f

        // Right half of the view, excluding a slop strip at the right edge, at any height.
        override fun checkRegion(rawX: Float, rawY: Float, rectInScreen: Rect) {
            inRegion = rawX >= rectInScreen.right - rectInScreen.width() / 2
                    && rawX < rectInScreen.right - touchSlop
        }

        override fun canAccept(rawX: Float, rawY: Float, rectInScreen: Rect): Boolean {
            val deltaX = Math.abs(rawX - downX)
            val deltaY = Math.abs(rawY - downY)
            return inRegion && deltaY > touchSlop && deltaY > deltaX
        }

        override fun onStart(rawX: Float, rawY: Float) {
            super.onStart(rawX, rawY)
            range = view.height - touchSlop * 2
            val audioManager = view.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC) else 0
            // Vertical distance that corresponds to one volume step
            step = range * 1.0f / (maxVolume - minVolume)
            volumeY = rawY
            gestureListener.onVolumeStart()
        }

        // Reports only after a drag of at least one volume step. With range 568 and 15 volume
        // levels, a step is about 37.9 px, so a 40 px upward drag reports about +0.070.
        override fun onScroll(currentX: Float, currentY: Float, deltaX: Float, deltaY: Float) {
            val volume = currentY - volumeY
            if (Math.abs(volume) >= step) {
                gestureListener.onVolumeChange(-volume / range)
                volumeY = currentY
            }
        }

        override fun onEnd(rawX: Float, rawY: Float) {
            super.onEnd(rawX, rawY)
            gestureListener.onVolumeEnd()
        }
    }

    /**
     * Double taps reach the listener only while interactive; single taps are always forwarded.
     */
    private val tapGesture: TapDetector = object : TapDetector(view.context) {

        override fun onDoubleTap() {
            if (isInteractive) {
                gestureListener.onDoubleTap()
            }
        }

        override fun onSingleTapConfirmed() {
            gestureListener.onSingleTap()
        }
    }

    /**
     * While false, handleTouch ignores every event, including presses, so no gesture or tap state
     * is updated.
     */
    private var active: Boolean = false

    val isActive: Boolean
        get() = active

    private var interactive: Boolean = false

    val isInteractive: Boolean
        get() = interactive

    /**
     * Enabled drag gestures in the order they were enabled. On each move, the first one whose
     * accepts returns true takes the drag.
     */
    private val gestures: MutableList<GestureTarget> = ArrayList<GestureTarget>()

    init {
        val config = ViewConfiguration.get(view.context)
        touchSlop = config.scaledTouchSlop
    }

    /**
     * Hit test in screen coordinates, because rawX and rawY are screen-relative and the view's
     * on-screen position can change between calls.
     */
    override fun accepts(event: MotionEvent): Boolean {
        view.getLocationOnScreen(location)
        viewRect.set(location[0], location[1],
                location[0] + view.width, location[1] + view.height)
        return viewRect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * Returns true only for moves while a gesture owns the drag. Down, up, cancel and any other
     * action value are never consumed here.
     */
    override fun handleTouch(event: MotionEvent): Boolean {
        if (!isActive) {
            return false
        }
        val currentX = event.rawX
        val currentY = event.rawY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Every enabled gesture records the press and evaluates its region now, because
                // canAccept later relies on that flag.
                gestures.forEach { it.onDown(currentX, currentY) }
                tapGesture.setDownPosition(currentX, currentY)
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                tapGesture.onTouchCancel(currentX, currentY)
                // A cancelled drag still gets onEnd, so the listener always receives a matching
                // end for each start.
                activeGesture?.onEnd(currentX, currentY)
                activeGesture = null
                return false
            }
            MotionEvent.ACTION_UP -> {
                // A release that ends a claimed drag skips tap detection, so a seek or volume drag
                // is never also treated as a tap.
                if (activeGesture != null) {
                    activeGesture?.onEnd(currentX, currentY)
                    activeGesture = null
                } else {
                    tapGesture.onTouchUp(currentX, currentY)
                }
                return false
            }
            MotionEvent.ACTION_MOVE -> {
                if (activeGesture != null) {
                    activeGesture?.onMove(currentX, currentY)
                } else {
                    if (activeGesture == null) {
                        // Polled on every move until a gesture claims the drag. Until then these
                        // moves return false and stay available to other handlers.
                        activeGesture = gestures.firstOrNull { it.accepts(currentX, currentY) }
                        activeGesture?.onStart(currentX, currentY)
                        if (activeGesture == null) {
                            return false
                        }
                    }
                }
                return true
            }
            else -> return false
        }
    }

    /**
     * Recomputes the view's screen rectangle on each press and each acceptance check, so movement
     * or resizing of the view between events is reflected.
     */
    private abstract class ViewGesture internal constructor(private val view: View) : BaseGesture() {

        private val location = IntArray(2)
        private val viewRect = Rect()

        private fun updateViewRect() {
            view.getLocationOnScreen(this.location)
            viewRect.set(
                    this.location[0], this.location[1],
                    this.location[0] + view.width, this.location[1] + view.height
            )
        }

        /**
         * Final so that region evaluation always follows recording of the press point.
         */
        final override fun onDown(rawX: Float, rawY: Float) {
            super.onDown(rawX, rawY)
            updateViewRect()
            checkRegion(rawX, rawY, viewRect)
        }

        protected abstract fun checkRegion(rawX: Float, rawY: Float, rectInScreen: Rect)

        final override fun accepts(rawX: Float, rawY: Float): Boolean {
            updateViewRect()
            return canAccept(rawX, rawY, viewRect)
        }

        protected abstract fun canAccept(rawX: Float, rawY: Float, rectInScreen: Rect): Boolean
    }

    fun setActive(value: Boolean) {
        active = value
    }

    fun setInteractive(value: Boolean) {
        interactive = value
    }

    /**
     * Does nothing if the gesture is already in the requested state. Enabling appends, so the
     * gesture is tested after those already enabled. Disabling does not clear activeGesture, so a
     * drag already in progress continues until release.
     */
    fun setHorizontalGestureEnabled(enabled: Boolean) {
        if (enabled) {
            if (gestures.contains(horizontalGesture)) {
                return
            }
            gestures.add(horizontalGesture)
        } else {
            if (!gestures.contains(horizontalGesture)) {
                return
            }
            gestures.remove(horizontalGesture)
        }
    }

    fun setLeftGestureEnabled(enabled: Boolean) {
        if (enabled) {
            if (gestures.contains(leftGesture)) {
                return
            }
            gestures.add(leftGesture)
        } else {
            if (!gestures.contains(leftGesture)) {
                return
            }
            gestures.remove(leftGesture)
        }
    }

    fun setRightGestureEnabled(enabled: Boolean) {
        if (enabled) {
            if (gestures.contains(rightGesture)) {
                return
            }
            gestures.add(rightGesture)
        } else {
            if (!gestures.contains(rightGesture)) {
                return
            }
            gestures.remove(rightGesture)
        }
    }

    companion object Marker
}
