package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.BezierCurveTo
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

internal object CubicDrawOp {
    /**
     * The curve continues from the path's current point; canvas and paint are not used here.
     */
    fun appendCubic(canvas: Canvas, paint: StyledPaint,
                    path: RoundedRectPath,
                    params: BezierCurveTo) {
        // Appends a cubic Bezier curve with control points (cp1x, cp1y) and (cp2x, cp2y) ending at (x, y).
        path.cubicTo(params.cp1x, params.cp1y, params.cp2x, params.cp2y, params.x, params.y)
    }
}
