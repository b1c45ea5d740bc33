/*
 * Forwards an ArcTo's two points and radius to the shared path's addRoundedCorner, using the same
 * parameter shape as the other draw ops.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.ArcTo
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

internal object EllipseDrawOp {
    fun appendEllipse(
        canvas: Canvas,
        paint: StyledPaint,
        path: RoundedRectPath,
        params: ArcTo,
    ) {
        path.addRoundedCorner(params.x1, params.y1, params.x2, params.y2, params.radius)
    }
}
