/*
 * Appends a canvas-style arc to the shared rounded-rect path, passing the Arc's endAngle to arcTo
 * as the sweep length. forceMoveTo is false, so the arc is joined to the path's current point by a
 * line instead of starting a new contour.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.Arc
import com.syvonix.lib.applet.coverview.path.RoundedRectPath
import kotlin.math.abs

internal object ArcDrawOp {
    fun appendArc(
        canvas: Canvas,
        paint: StyledPaint,
        path: RoundedRectPath,
        params: Arc
    ) {
        // A zero sweep also passes this test. Example: startAngle 30 with endAngle 360 becomes
        // arcs 30→210 and 210→390.
        if (abs(params.endAngle) % 360 == 0.0f) {
            path.arcTo(
                params.bounds,
                params.startAngle,
                params.endAngle / 2,
                false
            )
            // A sweep that is a multiple of 360 is drawn as two half arcs.
            path.arcTo(
                params.bounds,
                params.startAngle + params.endAngle / 2,
                params.endAngle / 2,
                false
            )
        } else {
            // Any other value goes straight through as the sweep.
            path.arcTo(params.bounds, params.startAngle, params.endAngle, false)
        }
    }
}
