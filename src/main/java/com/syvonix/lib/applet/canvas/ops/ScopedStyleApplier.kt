/*
 * Resets the given Style in place, delegating entirely to Style.reset.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.paint.style.Style

internal object ScopedStyleApplier {

    @JvmStatic
    fun resetStyle(scopedStyle: Style) {
        scopedStyle.reset()
    }
}
