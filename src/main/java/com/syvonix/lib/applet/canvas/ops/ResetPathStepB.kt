/*
 * Clears the shared path through reset before further path steps run; the canvas and paint
 * arguments are unused.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

private object ResetPathStepB : (Canvas, StyledPaint, RoundedRectPath) -> Unit {
    override fun invoke(
        canvas: Canvas, paint: StyledPaint, path: RoundedRectPath
    ) {
        path.reset()
    }
}
