/*
 * Defines what a cover view offers: its CoverParams, a FrameLayout for content, an optional parent
 * cover bound through bindParentCover, and applyParams, which CoversManager calls to update the
 * cover.
 */
package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

interface CoverView<T : CoverChild> {

    var coverParams: CoverParams

    val contentView: FrameLayout

    val parentCover: CoverView<out CoverChild>?

    fun bindParentCover(view: CoverView<out CoverChild>)

    fun applyParams(params: CoverParams)

    interface CoverTouchListener {

        /**
         * Receives a touch event of the given cover.
         */
        fun onCoverTouch(cover: CoverView<out CoverChild>, event: MotionEvent)

    }

}
