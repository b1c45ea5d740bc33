/*
 * Closes the current contour of the shared path and ignores the canvas and paint arguments, so it
 * only affects later path steps.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

private object ClosePathStep : (Canvas, StyledPaint, RoundedRectPath) -> Unit {
    override fun invoke(
        canvas: Canvas, paint: StyledPaint, path: RoundedRectPath
    ) {
        path.close()
    }
}
