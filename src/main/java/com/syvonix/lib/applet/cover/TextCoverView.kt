/*
 * A FrameLayout that is itself the Cover for a text label, with a TextCoverAdapter doing the
 * rendering. The four-argument constructor stores the touch listener and records the parent as
 * parentCover when the parent is a Cover. It then has the adapter attach this view to the parent
 * with the given params. applyParams forwards to the adapter's applyLayout, attachToParent nests
 * child covers that are Views, and onTouchEvent turns a down/up pair that barely moves into one
 * onCoverTouch call.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.jvm.JvmOverloads

class TextCoverView : FrameLayout, Cover<TextCoverAdapter> {

    override var parentCover: Cover<out BaseCover>? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    /**
     * Delegating to this(context) runs the property initializers first, so coverAdapter exists
     * before attachTo is called.
     */
    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: Cover.CoverTouchListener
    ) : this(context) {
        this.callback = callback
        if (parent is Cover<*>) {
            @Suppress("UNCHECKED_CAST")
            this.parentCover = parent as Cover<BaseCover>
        }
        coverAdapter.attachTo(parent, coverParams = coverParams)
    }

    /**
     * Passes this view as both the Cover and the content view that the adapter fills.
     */
    override val coverAdapter: TextCoverAdapter = TextCoverAdapter(context, this, this)

    override val contentView: FrameLayout = this

    override lateinit var callback: Cover.CoverTouchListener

    override lateinit var coverParams: CoverParams

    override fun applyParams(coverParams: CoverParams) {
        coverAdapter.applyLayout(coverParams)
    }

    override fun attachToParent(cover: Cover<out BaseCover>) {
        if (cover is View) {
            addView(cover, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * True from ACTION_DOWN until the pointer moves too far or the gesture is cancelled.
     */
    private var touchActive = false
    private var downEvent: MotionEvent? = null

    // A touch counts as a tap only if it stays within 10px of where it went down
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = true
                // Copies the event because the system may reuse the original after this call
                // returns.
                downEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // The 10 is in raw pixels, not dp, so the tap tolerance shrinks on denser screens.
                if (downEvent == null) {
                    touchActive = false
                } else if (Math.abs(event!!.x - downEvent!!.x) > 10 ||
                    Math.abs(event.y - downEvent!!.y) > 10) {
                    touchActive = false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (touchActive && downEvent != null) {
                    // Passes the down event, so the listener receives the position where the touch
                    // began.
                    callback.onCoverTouch(this, downEvent!!)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                touchActive = false
            }
        }
        // Returns true for every event, including null, so this view consumes the whole gesture
        // and keeps receiving its later events.
        return true
    }


}
