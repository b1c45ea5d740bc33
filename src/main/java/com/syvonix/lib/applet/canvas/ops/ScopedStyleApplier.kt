package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.paint.style.Style2

internal object ScopedStyleApplier {

    @JvmStatic
    fun resetStyle(scopedStyle: Style2) {
        // Resets the given style in place.
        scopedStyle.reset()
    }
}
