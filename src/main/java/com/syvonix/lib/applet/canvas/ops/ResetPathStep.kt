/*
 * Clears the shared path through reset so later path steps start from empty; canvas and paint are
 * ignored.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

private object ResetPathStep : (Canvas, StyledPaint, RoundedRectPath) -> Unit {
    override fun invoke(
        canvas: Canvas, paint: StyledPaint, path: RoundedRectPath
    ) {
        path.reset()
    }
}
