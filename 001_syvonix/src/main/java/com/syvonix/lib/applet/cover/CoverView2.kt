/*
 * A scrolling cover view that keeps one FrameLayout as its content, hands layout and parameters to
 * a CoverAdapter, and reports touches to an optional callback. The secondary constructor is the
 * path that adds the content frame and attaches the adapter. Every dispatched event goes to the
 * callback first. onTouchEvent then reports a tap only when the finger stayed within 10 px of
 * where it went down.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.jvm.JvmOverloads
import kotlin.math.abs

class CoverView2 @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        override val callback: CoverViewCallback? = null
) : ScrollView(context, attrs, defStyleAttr), CoverView<CoverAdapter> {

    interface CoverViewCallback : CoverView.CoverTouchListener {
        fun onTouchMove(view: CoverView<*>, event: MotionEvent)
        fun onDispatchTouch(view: CoverView<*>, event: MotionEvent)
    }

    override val coverAdapter: CoverAdapter = CoverAdapter(context, this, this)
    /**
     * Created on first access; the secondary constructor adds it as the only direct child, which
     * is all a ScrollView allows.
     */
    override val contentView: FrameLayout by lazy { FrameLayout(context) }

    override lateinit var coverParams: CoverParams
    override var parentCover: CoverView<*>? = null

    constructor(
            context: Context,
            parent: FrameLayout,
            coverParams: CoverParams,
            callback: CoverViewCallback?
    ) : this(
            context, null, 0, callback
    ) {
        // parentCover is set only when the parent frame is itself a cover; otherwise it stays
        // null.
        if (parent is CoverView<*>) {
            this.parentCover = parent
        }
        addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        coverAdapter.attach(parent, coverParams)
    }

    override fun setParentCover2(cover: CoverView<*>) {
        (cover as? View)?.let { contentView.addView(it, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
    }

    override fun applyParams(coverParams: CoverParams) {
        coverAdapter.applyParams(coverParams)
    }

    /**
     * The callback sees each non-null event before children or onTouchEvent do, whatever dispatch
     * then returns.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.apply {
            callback?.onDispatchTouch(this@CoverView2, this)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Set on ACTION_DOWN and cleared by a long move or a cancel; ACTION_UP reads it.
     */
    private var tapPending = false
    /**
     * Holds a private copy of the down event because the framework may reuse the object it passes
     * in; the previous copy is recycled before a new one is taken.
     */
    private var downEvent: MotionEvent? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        callback?.apply {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    tapPending = true
                    downEvent?.recycle()
                    downEvent = MotionEvent.obtain(event)
                }
                MotionEvent.ACTION_MOVE -> {
                    onTouchMove(this@CoverView2, event)
                    // a move of more than 10px from the down position cancels the tap
                    downEvent?.apply {
                        // Example: a down at (100, 100) and a move to (105, 112) give dy 12, above
                        // 10, so the tap is dropped even though dx is only 5.
                        if (abs(event.x - x) > 10 || abs(event.y - y) > 10) {
                            tapPending = false
                        }
                    } ?: kotlin.run {
                        // A move with no recorded down cannot end in a tap.
                        tapPending = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (tapPending) {
                        // The stored down event is passed rather than the up event, so the
                        // reported position is where the touch began.
                        downEvent?.apply {
                            onCoverTouch(this@CoverView2, this)
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    tapPending = false
                }
            }
            // The superclass still gets every event, so scrolling keeps working alongside tap
            // tracking.
            return super.onTouchEvent(event)
        }
        // Without a callback, no tap tracking happens.
        return super.onTouchEvent(event)
    }
}
