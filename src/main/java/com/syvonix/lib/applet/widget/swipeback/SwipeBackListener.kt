package com.syvonix.lib.applet.widget.swipeback

import android.app.Activity

/**
 * A finished swipe goes back, as the back key would.
 */
class SwipeBackListener(private val layout: SwipeBackLayout) : SwipeBackLayout.SwipeListener {

    override fun onSwipeBack() {
        (layout.context as? Activity)?.onBackPressed()
    }
}
