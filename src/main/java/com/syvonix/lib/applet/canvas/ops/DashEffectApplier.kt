package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint

internal object DashEffectApplier {

    /**
     * Casts StyledPaint to Paint; any other StyledPaint throws ClassCastException.
     */
    @JvmStatic
    fun applyPathEffect(canvas: Canvas, paint: StyledPaint, effect: DashPathEffect) {
        (paint as Paint).pathEffect = effect
    }
}
