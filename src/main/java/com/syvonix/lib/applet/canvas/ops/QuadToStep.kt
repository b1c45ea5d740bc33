/*
 * Adds a quadratic curve to the shared path, passing the control point first and the end point
 * second; canvas and paint are ignored.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

internal object QuadToStep : (Canvas, StyledPaint, RoundedRectPath, Canvas2DContext.QuadraticCurveTo) -> Unit {
    override fun invoke(
        canvas: Canvas, paint: StyledPaint, path: RoundedRectPath, params: Canvas2DContext.QuadraticCurveTo
    ) {
        path.quadTo(params.cpx, params.cpy, params.x, params.y)
    }
}
