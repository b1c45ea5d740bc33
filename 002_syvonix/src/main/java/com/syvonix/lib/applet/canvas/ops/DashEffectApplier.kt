package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint

internal object DashEffectApplier {

    /**
     * Casts Paint2 to Paint; any other Paint2 throws ClassCastException.
     */
    @JvmStatic
    fun applyPathEffect(canvas: Canvas, paint: Paint2, effect: DashPathEffect) {
        (paint as Paint).pathEffect = effect
    }
}
