/*
 * Sets the paint's text size to whatever value is given, with no check for zero or negatives.
 * Invoke forwards to apply, and the canvas is never used.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object TextSizeSetter : (Canvas, StyledPaint, Float) -> Unit {

    override fun invoke(canvas: Canvas, paint: StyledPaint, param: Float) {
        apply(canvas, paint, param)
    }

    fun apply(canvas: Canvas, paint: StyledPaint, param: Float) {
        paint.textSize = param
    }

}
