/*
 * Closes the current contour of the shared path; the canvas and paint arguments are ignored, so
 * only the path changes.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

private object ClosePathStepB : (Canvas, StyledPaint, RoundedRectPath) -> Unit {
    override fun invoke(
        canvas: Canvas, paint: StyledPaint, path: RoundedRectPath
    ) {
        path.close()
    }
}
