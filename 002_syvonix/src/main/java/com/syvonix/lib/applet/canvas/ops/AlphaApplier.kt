package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object AlphaApplier {

    @JvmStatic
    fun applyAlpha(canvas: Canvas, paint: Paint2, alpha: Int) {
        // Goes through Paint2 itself, so no cast to Paint is needed.
        paint.setGlobalAlpha(alpha)
    }
}
