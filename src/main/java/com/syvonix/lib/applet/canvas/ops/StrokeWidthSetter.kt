/*
 * Copies the width onto the paint without any range check. Invoke forwards to apply, and the
 * canvas is never used.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object StrokeWidthSetter : (Canvas, StyledPaint, Float) -> Unit {

    override fun invoke(canvas: Canvas, paint: StyledPaint, param: Float) {
        apply(canvas, paint, param)
    }

    fun apply(
        canvas: Canvas, paint: StyledPaint, param: Float
    ) {
        paint.strokeWidth = param
    }

}
