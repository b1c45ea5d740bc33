package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object FontApplier {

    /**
     * Passes the string unchanged to Paint2 without parsing it.
     */
    @JvmStatic
    fun applyFontFamily(canvas: Canvas, paint: Paint2, font: String) {
        paint.setTextBaseline(font)
    }
}
