/*
 * Resets a Style in place; StrokeStyleHandler passes this as its recycle block.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.paint.style.Style

internal object StyleApplier {

    @JvmStatic
    fun resetStyle(style: Style) {
        style.reset()
    }
}
