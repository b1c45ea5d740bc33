/*
 * Moves a content view and a header together by one shared vertical offset, driven either by touch
 * drags or by a ValueAnimator. Touch handling claims a gesture only when the content cannot scroll
 * up and the finger has moved down past the touch slop. Each move then changes the offset, and
 * release either opens to the header height or collapses to zero. The offset changes only in
 * setOffset, which places both views and reports progress to the header. The refreshing flag
 * blocks interception and autoRefresh until finishRefresh clears it.
 */
package com.syvonix.lib.applet.page.view.refresh

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Pull-down-to-refresh container: the header sits above the content and is pulled into view with
 * it. Released past the header's height, the layout stays open at that height and refreshes until
 * [finishRefresh]; released earlier, it springs back.
 */
class RefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    interface PullRefreshListener {
        fun onPullDownRefresh(manually: Boolean)
    }

    private var header: RefreshHeader? = null
    private var content: View? = null
    private var listener: PullRefreshListener? = null
    private var refreshing = false
    /**
     * Current downward shift of the content in pixels. 0 means collapsed, and the header's bottom
     * edge is kept at this value.
     */
    private var offset = 0
    private var downY = 0f
    private var lastY = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun setHeader(header: RefreshHeader) {
        (this.header as? View)?.let { removeView(it) }
        // Only a header that is a View is added. Index 0 puts it below the content in drawing
        // order.
        this.header = header
        (header as? View)?.let { addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
        header.onReset(this)
    }

    fun getHeader(): RefreshHeader? = header

    fun setContent(content: View) {
        this.content?.let { removeView(it) }
        this.content = content
        // Added without an index, so the content is drawn above the header.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnRefreshListener(listener: PullRefreshListener) {
        this.listener = listener
    }

    fun isRefreshing(): Boolean = refreshing

    /**
     * Opens the header and refreshes as if the user had pulled; [manually] is handed to the
     * listener.
     */
    fun autoRefresh(manually: Boolean) {
        // A second call while refreshing is ignored, and without a header nothing opens.
        if (refreshing) {
            return
        }
        val header = header ?: return
        header.onPrepare(this)
        // The layout opens to the full header height before the refresh starts. If the offset is
        // already there, animateTo runs the end action at once.
        animateTo(headerHeight()) { startRefresh(manually) }
    }

    fun finishRefresh() {
        if (!refreshing) {
            return
        }
        val header = header ?: return
        // The flag is cleared before the rebound, so touches can be intercepted again during the
        // delay and the collapse.
        refreshing = false
        header.onComplete(this, true)
        postDelayed({ animateTo(0) { header.onReset(this) } }, header.getReboundDelay())
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The header's translation depends on its height, which layout may change, so both views
        // are placed again from the current offset.
        applyOffset()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || header == null || refreshing) {
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                lastY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val canScrollUp = content?.canScrollVertically(-1) ?: false
                if (!canScrollUp && ev.y - downY > touchSlop) {
                    dragging = true
                    // lastY restarts here, so the first move in onTouchEvent is measured from the
                    // point where the drag was claimed.
                    lastY = ev.y
                    header?.onPrepare(this)
                }
            }
        }
        // Once this returns true, the content receives ACTION_CANCEL and the rest of the gesture
        // comes to onTouchEvent.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragging) {
            return super.onTouchEvent(event)
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Resistance: the content follows the finger at half speed.
                val dy = (event.y - lastY) / 2
                lastY = event.y
                val max = header?.getMaxDragHeight()?.takeIf { it > 0 } ?: Int.MAX_VALUE
                // For example, offset 100 and a 30 px move give dy 15 and a new offset of 115. The
                // result is clamped to 0..max, so dragging up stops at collapsed.
                setOffset((offset + dy).toInt().coerceIn(0, max))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                val height = headerHeight()
                // With a header height of 120, releasing at 130 opens to 120 and refreshes, while
                // releasing at 110 springs back to 0. A height of 0 always collapses.
                if (height in 1..offset) {
                    animateTo(height) { startRefresh(false) }
                } else {
                    animateTo(0) { header?.onReset(this) }
                }
            }
        }
        return true
    }

    private fun startRefresh(manually: Boolean) {
        val header = header ?: return
        // The flag is set at once, but the listener is called only after getRefreshDelay() ms.
        refreshing = true
        header.onRefresh(this)
        postDelayed({ listener?.onPullDownRefresh(manually) }, header.getRefreshDelay())
    }

    private fun headerHeight(): Int {
        val header = header ?: return 0
        val height = header.getViewHeight()
        // The header's reported height is preferred, then its measured height. The result is 0
        // when neither is known.
        return if (height > 0) height else (header as? View)?.measuredHeight ?: 0
    }

    private fun animateTo(target: Int, end: () -> Unit) {
        // The old listeners are removed first, because cancel would otherwise run the old
        // animation's end action.
        animator?.removeAllListeners()
        animator?.cancel()
        if (offset == target) {
            end()
            return
        }
        animator = ValueAnimator.ofInt(offset, target).apply {
            duration = ANIMATION_MILLIS
            addUpdateListener { setOffset(it.animatedValue as Int) }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    end()
                }
            })
            start()
        }
    }

    private fun setOffset(value: Int) {
        offset = value
        applyOffset()
        val header = header ?: return
        val height = headerHeight()
        // Progress is offset divided by header height, so 60 of 120 gives 0.5. It goes above 1
        // when the layout is dragged past the header.
        header.onScroll(this, offset, if (height > 0) offset.toFloat() / height else 0f, refreshing)
    }

    private fun applyOffset() {
        // The header's bottom follows the content's top. With offset 0 and a header 120 px tall,
        // the header sits at -120, fully above the layout.
        content?.translationY = offset.toFloat()
        (header as? View)?.let { it.translationY = (offset - it.height).toFloat() }
    }

    companion object {
        private const val ANIMATION_MILLIS = 250L
    }
}
