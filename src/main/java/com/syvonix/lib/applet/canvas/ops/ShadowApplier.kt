/*
 * Copies a ShadowLayer's blur radius, x and y offsets and color onto the paint's shadow layer.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object ShadowApplier {

    @JvmStatic
    fun applyShadow(canvas: Canvas, paint: StyledPaint, shadow: Canvas2DContext.ShadowLayer) {
        paint.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.shadowColor)
    }
}
