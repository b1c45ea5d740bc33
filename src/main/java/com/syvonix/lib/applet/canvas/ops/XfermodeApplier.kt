package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuffXfermode

internal object XfermodeApplier {

    /**
     * Casts StyledPaint to Paint so the transfer mode can be set directly.
     */
    @JvmStatic
    fun applyXfermode(canvas: Canvas, paint: StyledPaint, xfermode: PorterDuffXfermode) {
        (paint as Paint).xfermode = xfermode
    }
}
