package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object FontApplier {

    /**
     * Passes the string unchanged to StyledPaint without parsing it.
     */
    @JvmStatic
    fun applyFontFamily(canvas: Canvas, paint: StyledPaint, font: String) {
        paint.setTextBaseline(font)
    }
}
