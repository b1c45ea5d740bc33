package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Paint

internal object MiterApplier {

    /**
     * Casts StyledPaint to Paint so strokeMiter can be set directly.
     */
    @JvmStatic
    fun applyStrokeMiter(canvas: Canvas, paint: StyledPaint, miter: Float) {
        (paint as Paint).strokeMiter = miter
    }
}
