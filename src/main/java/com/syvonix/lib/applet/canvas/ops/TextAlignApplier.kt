/*
 * Sets the paint's text alignment from a name, skipping null names and names absent from
 * textAligns.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Paint
import java.util.Locale

internal object TextAlignApplier {

    @JvmStatic
    fun applyTextAlign(canvas: Canvas, paint: StyledPaint, align: String?) {
        if (align != null && align in Canvas2DContext.textAligns) {
            // Paint.Align has no START or END, so these become LEFT and RIGHT; other listed names
            // pass through unchanged.
            val finalAlign = when (align) {
                "start" -> "left"
                "end" -> "right"
                else -> align
            }
            paint.textAlign = Paint.Align.valueOf(finalAlign.toUpperCase(Locale.ROOT))
        }
    }
}
