package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object AlphaApplier {

    @JvmStatic
    fun applyAlpha(canvas: Canvas, paint: StyledPaint, alpha: Int) {
        // Goes through StyledPaint itself, so no cast to Paint is needed.
        paint.setGlobalAlpha(alpha)
    }
}
