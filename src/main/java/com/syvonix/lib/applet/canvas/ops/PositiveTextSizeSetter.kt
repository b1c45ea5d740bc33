/*
 * Sets the paint's text size only when the value is above zero. Zero, negative values and NaN (as
 * from a missing argument) leave the size unchanged.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object PositiveTextSizeSetter : (Canvas, StyledPaint, Float) -> Unit {
    override fun invoke(canvas: Canvas, paint: StyledPaint, param: Float) {
        apply(canvas, paint, param)
    }

    fun apply(canvas: Canvas, paint: StyledPaint, param: Float) {
        if (param > 0) {
            paint.textSize = param
        }
    }
}
