/*
 * Sets the paint's font style from the string argument. Invoke just forwards to apply, and the
 * canvas is never used.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object FontStyleSetter : (Canvas, StyledPaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: StyledPaint, param: String) {
        apply(canvas, paint, param)
    }

    fun apply(canvas: Canvas, paint: StyledPaint, param: String) {
        paint.setFontStyle(param)
    }

}
