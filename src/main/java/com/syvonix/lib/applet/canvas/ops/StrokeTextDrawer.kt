/*
 * Draws a Text item with the stroke paint.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object StrokeTextDrawer : (Canvas, StyledPaint, Canvas2DContext.Text) -> Unit {
    override fun invoke(canvas: Canvas, paint: StyledPaint, t: Canvas2DContext.Text) {
        strokeText(canvas, paint, t)
    }

    /**
     * The y value goes through adjustBaselineY before drawText, and maxWidth from the Text is not
     * used here.
     */
    fun strokeText(canvas: Canvas, paint: StyledPaint, info: Canvas2DContext.Text) {
        canvas.drawText(
            info.text,
            info.x,
            paint.adjustBaselineY(info.y),
            paint.applyStroke()
        )
    }
}
