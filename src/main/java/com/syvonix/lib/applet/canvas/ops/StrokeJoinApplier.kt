/*
 * Sets the paint's stroke join from a name, ignoring null names and names not in lineJoins.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Paint
import java.util.Locale

internal object StrokeJoinApplier {

    @JvmStatic
    fun applyStrokeJoin(canvas: Canvas, paint: StyledPaint, join: String?) {
        // A listed name such as "round" is uppercased to match the Paint.Join constant ROUND.
        if (join != null && join in Canvas2DContext.lineJoins) {
            paint.strokeJoin = Paint.Join.valueOf(join.toUpperCase(Locale.ROOT))
        }
    }
}
