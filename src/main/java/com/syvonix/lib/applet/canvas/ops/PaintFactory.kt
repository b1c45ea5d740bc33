/*
 * Supplies a new StyledPaint on each call, so callers never share one paint instance.
 */
package com.syvonix.lib.applet.canvas.ops

internal object PaintFactory : () -> StyledPaint {
    override fun invoke(): StyledPaint {
        return StyledPaint()
    }
}
