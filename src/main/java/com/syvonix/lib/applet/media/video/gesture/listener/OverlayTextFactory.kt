package com.syvonix.lib.applet.media.video.gesture.listener

import android.view.View

/**
 * Builds the view of one danmu item; the danmu controller draws it and moves it across the screen.
 */
interface OverlayTextFactory {
    fun createView(): View
}
