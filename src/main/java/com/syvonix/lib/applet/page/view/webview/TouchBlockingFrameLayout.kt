/*
 * Gives a black frame layout that consumes every touch reaching it, so unhandled touches never
 * pass to views underneath.
 */
package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

internal class TouchBlockingFrameLayout(context: Context) :
    FrameLayout(context) {
    init {
        setBackgroundColor(context.resources.getColor(android.R.color.black))
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }
}
