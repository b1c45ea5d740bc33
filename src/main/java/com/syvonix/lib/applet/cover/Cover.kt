/*
 * Defines what a cover view provides: a parent cover, its current CoverParams, a FrameLayout for
 * content, an adapter of type T, and a listener for touches.
 */
package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * Views that CoversManager finds by tag; updates replace their settings through applyParams.
 */
interface Cover<T : BaseCover> {
    fun attachToParent(coverParent: Cover<*>)

    val parentCover: Cover<*>?

    var coverParams: CoverParams

    val contentView: FrameLayout

    val coverAdapter: T

    val callback: CoverTouchListener

    fun applyParams(params: CoverParams)

    interface CoverTouchListener {
        // CoversManager's listeners pass each touch to onCoverViewTapEvent, which publishes a tap
        // event to the page.
        fun onCoverTouch(cover: Cover<*>, event: MotionEvent)
    }
}
