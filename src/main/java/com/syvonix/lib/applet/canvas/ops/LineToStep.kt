/*
 * Extends the shared path with a straight segment to the parsed point; canvas and paint are
 * ignored, so nothing is drawn here.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

internal object LineToStep : (Canvas, StyledPaint, RoundedRectPath, Canvas2DContext.To) -> Unit {
    override fun invoke(
        canvas: Canvas, paint: StyledPaint, path: RoundedRectPath, params: Canvas2DContext.To
    ) {
        path.lineTo(params.x, params.y)
    }
}
