/*
 * Sets the paint's path effect to the given dash pattern, replacing any earlier effect.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.DashPathEffect

internal object DashEffectApplier {

    @JvmStatic
    fun applyPathEffect(canvas: Canvas, paint: StyledPaint, effect: DashPathEffect) {
        paint.pathEffect = effect
    }
}
