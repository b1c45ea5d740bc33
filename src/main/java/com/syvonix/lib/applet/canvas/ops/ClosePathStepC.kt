/*
 * Closes the current contour of the shared path while leaving canvas and paint untouched, so its
 * effect depends on step order.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

private object ClosePathStepC : (Canvas, StyledPaint, RoundedRectPath) -> Unit {
    override fun invoke(
        canvas: Canvas, paint: StyledPaint, path: RoundedRectPath
    ) {
        path.close()
    }
}
