package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.paint.style.Style2

internal object StyleApplier {

    @JvmStatic
    fun resetStyle(style: Style2) {
        // Used as the recycle callback, so the style's state is cleared.
        style.reset()
    }
}
