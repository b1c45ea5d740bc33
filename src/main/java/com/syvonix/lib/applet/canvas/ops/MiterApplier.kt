/*
 * Sets the paint's stroke miter limit; the canvas argument is not touched.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object MiterApplier {

    @JvmStatic
    fun applyStrokeMiter(canvas: Canvas, paint: StyledPaint, miter: Float) {
        paint.strokeMiter = miter
    }
}
