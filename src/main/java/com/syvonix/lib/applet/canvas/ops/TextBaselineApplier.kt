package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object TextBaselineApplier {

    /**
     * Passes the string unchanged to StyledPaint without parsing it.
     */
    @JvmStatic
    fun applyTextBaseline(canvas: Canvas, paint: StyledPaint, baseline: String) {
        paint.setTextBaseline(baseline)
    }
}
