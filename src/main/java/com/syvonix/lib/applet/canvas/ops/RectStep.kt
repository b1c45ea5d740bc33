/*
 * Appends the rectangle held by the parsed parameters to the shared path through addRoundedRect;
 * canvas and paint stay untouched.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

internal object RectStep : (Canvas, StyledPaint, RoundedRectPath, Canvas2DContext.RectPath) -> Unit {
    override fun invoke(
        canvas: Canvas, paint: StyledPaint, path: RoundedRectPath, params: Canvas2DContext.RectPath
    ) {
        path.addRoundedRect(params.rect)
    }
}
