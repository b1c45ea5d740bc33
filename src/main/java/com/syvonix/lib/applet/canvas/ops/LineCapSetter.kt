/*
 * Sets the paint's stroke cap only when the value is listed in Canvas2DContext.lineCaps; any other
 * value leaves the cap unchanged. The value is upper-cased to match Paint.Cap, so "round" becomes
 * ROUND.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Paint

internal object LineCapSetter : (Canvas, StyledPaint, String) -> Unit {

    override fun invoke(canvas: Canvas, paint: StyledPaint, param: String) {
        apply(canvas, paint, param)
    }

    fun apply(canvas: Canvas, paint: StyledPaint, param: String) {
        if (param in Canvas2DContext.lineCaps) {
            paint.strokeCap = Paint.Cap.valueOf(param.toUpperCase())
        }
    }

}
