/*
 * Feeds touch events to a ViewDragHelper that drags the content view from the left edge, but only
 * while canSwipeBack holds. On release the callback picks the end position and sets finishing.
 * computeScroll drives the settle, and once the helper goes idle with finishing set, the listeners
 * are told and the content moves back to left 0.
 */
package com.syvonix.lib.applet.widget.swipeback

import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v4.widget.ViewDragHelper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A layout whose content can be dragged away from the left edge. Released past a third of the
 * width, the content slides out and the [SwipeListener]s hear of it; released earlier it slides
 * back. An [SwipeBackInterceptCallback] may take over a finished swipe instead.
 */
open class SwipeBackLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface SwipeBackInterceptCallback {
        fun shouldIntercept(): Boolean

        fun onIntercept()
    }

    interface SwipeListener {
        fun onSwipeBack()
    }

    /**
     * A copy-on-write list, so a listener may remove itself inside onSwipeBack without breaking
     * the loop that calls it.
     */
    private val listeners = CopyOnWriteArrayList<SwipeListener>()
    private var interceptCallback: SwipeBackInterceptCallback? = null
    private var contentView: View? = null
    private var enableGesture = true
    /**
     * Set on release, then read and cleared when the settle ends; it is true only for a swipe that
     * passed and was not intercepted.
     */
    private var finishing = false

    private val dragHelper: ViewDragHelper by lazy { ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {

        override fun tryCaptureView(child: View, pointerId: Int): Boolean =
            child === contentView && dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId)

        override fun getViewHorizontalDragRange(child: View): Int = width

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int = left.coerceIn(0, width)

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int = 0

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            // With a width of 900, a release passes at left 301 or more, or on a rightward fling
            // faster than eight times the helper's minimum velocity.
            val passed = releasedChild.left > width / 3 || xvel > dragHelper.minVelocity * 8
            // shouldIntercept is asked only for a passing release; a null callback or a false
            // answer lets the swipe finish.
            finishing = passed && interceptCallback?.shouldIntercept() != true
            if (passed && !finishing) {
                interceptCallback?.onIntercept()
            }
            // A finishing swipe slides the content to left = width, off the right side; any other
            // release slides it back to 0.
            dragHelper.settleCapturedViewAt(if (finishing) width else 0, 0)
            ViewCompat.postInvalidateOnAnimation(this@SwipeBackLayout)
        }

        override fun onViewDragStateChanged(state: Int) {
            if (state == ViewDragHelper.STATE_IDLE && finishing) {
                // Cleared before the listeners run, so a later idle state does not report the
                // swipe again.
                finishing = false
                listeners.forEach { it.onSwipeBack() }
                // Offsets by minus the current left, e.g. -900 for 900, so the content sits at 0
                // again.
                contentView?.let { ViewCompat.offsetLeftAndRight(it, -it.left) }
            }
        }
    }).also { it.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT) } }

    /**
     * The child that is dragged.
     */
    fun setContentView(view: View) {
        contentView = view
    }

    open fun canSwipeBack(): Boolean = enableGesture && contentView != null

    open fun setEnableGesture(enableGesture: Boolean) {
        this.enableGesture = enableGesture
    }

    fun setSwipeBackInterceptCallback(callback: SwipeBackInterceptCallback?) {
        interceptCallback = callback
    }

    fun addSwipeListener(listener: SwipeListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeSwipeListener(listener: SwipeListener?) {
        listeners.remove(listener)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!canSwipeBack()) return super.onInterceptTouchEvent(ev)
        // A failure inside the helper counts as not intercepting, which leaves the touch to the
        // children.
        return try {
            dragHelper.shouldInterceptTouchEvent(ev)
        } catch (e: Exception) {
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!canSwipeBack()) return super.onTouchEvent(event)
        dragHelper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }
}
