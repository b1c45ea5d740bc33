/*
 * Draws a Text item with the fill paint.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object FillTextDrawer : (Canvas, StyledPaint, Canvas2DContext.Text) -> Unit {
    override fun invoke(canvas: Canvas, paint: StyledPaint, t: Canvas2DContext.Text) {
        fillText(canvas, paint, t)
    }

    /**
     * The y value goes through adjustBaselineY before drawText, and maxWidth from the Text is not
     * used here.
     */
    fun fillText(canvas: Canvas, paint: StyledPaint, info: Canvas2DContext.Text) {
        canvas.drawText(
            info.text,
            info.x,
            paint.adjustBaselineY(info.y),
            paint.applyFill()
        )
    }
}
