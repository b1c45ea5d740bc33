package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Paint

internal object MiterApplier {

    /**
     * Casts Paint2 to Paint so strokeMiter can be set directly.
     */
    @JvmStatic
    fun applyStrokeMiter(canvas: Canvas, paint: Paint2, miter: Float) {
        (paint as Paint).strokeMiter = miter
    }
}
