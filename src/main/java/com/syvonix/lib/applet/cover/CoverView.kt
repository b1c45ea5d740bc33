/*
 * A FrameLayout that is at once a Cover, its own content view, and the host whose layout is driven
 * by a CoverImageAdapter. The four-argument constructor sets the callback and the parent Cover
 * before calling attachTo, because applyLayout reads parentCover. onTouchEvent turns a press
 * without much movement into a tap that is reported through the callback.
 */
package com.syvonix.lib.applet.cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

class CoverView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Cover<CoverImageAdapter> {

    /**
     * Adds size-change reports to the touch listener; notifyCoverChanged forwards to it.
     */
    interface CoverCallback : Cover.CoverTouchListener {
        fun onCoverChanged(cover: CoverView, width: Int, height: Int)
    }

    override val coverAdapter = CoverImageAdapter(context, this)

    override var parentCover: Cover<out BaseCover>? = null

    /**
     * With the primary constructor alone, callback and coverParams stay uninitialized, and reading
     * them throws UninitializedPropertyAccessException.
     */
    constructor(
        context: Context,
        parent: FrameLayout,
        coverParams: CoverParams,
        callback: CoverCallback
    ) : this(context) {
        this.callback = callback
        when (parent) {
            is Cover<*> -> parentCover = parent as Cover<out BaseCover>
        }
        coverAdapter.attachTo(parent, coverParams)
    }

    override val contentView: FrameLayout = this

    override lateinit var coverParams: CoverParams

    override lateinit var callback: CoverCallback

    override fun applyParams(coverParams: CoverParams) {
        coverAdapter.applyLayout(coverParams)
    }

    override fun attachToParent(cover: Cover<out BaseCover>) {
    }

    fun notifyCoverChanged(width: Int, height: Int) {
        callback.onCoverChanged(this, width, height)
    }

    private var touchActive = false
    private var downEvent: MotionEvent? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = true
                downEvent?.recycle()
                // MotionEvent.obtain copies the event because the system recycles the original;
                // the previous copy is recycled first.
                downEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (downEvent == null) {
                    touchActive = false
                } else {
                    if (abs(event!!.x - downEvent!!.x) > 10 || abs(event.y - downEvent!!.y) > 10) {
                        touchActive = false
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                touchActive = false
            }
            MotionEvent.ACTION_UP -> {
                if (touchActive && downEvent != null) {
                    // The callback receives the stored DOWN event, so listeners see where the
                    // press began.
                    callback.onCoverTouch(this, downEvent!!)
                }
            }
            else -> {}
        }
        return true
    }

}
