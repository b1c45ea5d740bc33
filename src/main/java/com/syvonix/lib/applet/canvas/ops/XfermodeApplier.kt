/*
 * Sets a Porter-Duff transfer mode on the paint, governing how its later draws blend.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.PorterDuffXfermode

internal object XfermodeApplier {

    @JvmStatic
    fun applyXfermode(canvas: Canvas, paint: StyledPaint, xfermode: PorterDuffXfermode) {
        paint.xfermode = xfermode
    }
}
