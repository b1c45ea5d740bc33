package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuffXfermode

internal object XfermodeApplier {

    /**
     * Casts Paint2 to Paint so the transfer mode can be set directly.
     */
    @JvmStatic
    fun applyXfermode(canvas: Canvas, paint: Paint2, xfermode: PorterDuffXfermode) {
        (paint as Paint).xfermode = xfermode
    }
}
