/*
 * Empties the shared path, so later path ops start from a blank path.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.coverview.path.RoundedRectPath

internal object ResetPathOp {
    fun clearPath(canvas: Canvas, paint: StyledPaint, path: RoundedRectPath) {
        path.reset()
    }
}
