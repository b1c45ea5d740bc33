/*
 * Scrolls a FrameLayout of nested cover views and turns raw touches into callbacks. Every
 * dispatched event is reported first, and each move is reported. A down followed by an up that
 * never strayed more than 10 px in either axis is reported as a touch, using the saved down event.
 * Layout is delegated to a TextCoverAdapter, which the secondary constructor attaches to the
 * parent after adding the content view.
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

class CoverScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr), Cover<TextCoverAdapter> {

    override lateinit var callback: Callback

    override val coverAdapter: TextCoverAdapter = TextCoverAdapter(context, this, this)

    override val contentView: FrameLayout by lazy {
        FrameLayout(context)
    }

    override lateinit var coverParams: CoverParams

    // True from ACTION_DOWN until the pointer moves too far or the gesture is cancelled
    private var hasMoved: Boolean = false

    private var downEvent: MotionEvent? = null

    /**
     * The callback is set before anything else because touch dispatch reads it; the parent becomes
     * parentCover only when it is itself a Cover.
     */
    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: Callback
    ) : this(context) {
        this.callback = callback
        if (parent is Cover<*>) {
            parentCover = parent
        }
        addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        coverAdapter.attachTo(parent, coverParams)
    }

    override fun attachToParent(cover: Cover<out BaseCover>) {
        // Covers that are not Views are ignored.
        if (cover is View) {
            contentView.addView(cover, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override var parentCover: Cover<out BaseCover>? = null

    override fun applyParams(coverParams: CoverParams) {
        coverAdapter.applyLayout(coverParams)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            callback.onCoverTouchDispatch(this, it)
        }
        return super.dispatchTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val action = event?.action
        // Matches the raw action, so multi-touch pointer actions reach none of these branches.
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                hasMoved = true
                downEvent = MotionEvent.obtain(event!!)
            }

            MotionEvent.ACTION_UP -> {
                if (hasMoved && downEvent != null) {
                    // Reports the copy taken at ACTION_DOWN, not the up event.
                    callback.onCoverTouch(this, downEvent!!)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                callback.onCoverTouchMove(this, event!!)
                if (downEvent == null) {
                    hasMoved = false
                } else if (Math.abs(event.x - downEvent!!.x) > 10 ||
                        Math.abs(event.y - downEvent!!.y) > 10) {
                    hasMoved = false
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                hasMoved = false
            }
        }
        return super.onTouchEvent(event)
    }

    interface Callback : Cover.CoverTouchListener {
        fun onCoverTouchMove(cover: Cover<out BaseCover>, event: MotionEvent)

        fun onCoverTouchDispatch(cover: Cover<out BaseCover>, event: MotionEvent)
    }

}
