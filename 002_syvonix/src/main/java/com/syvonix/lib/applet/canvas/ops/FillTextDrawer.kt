package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal object FillTextDrawer : (Canvas, StyledPaint, Canvas2DContext.TextInfo) -> Unit {
    override fun invoke(canvas: Canvas, paint: StyledPaint, t: Canvas2DContext.TextInfo) {
        fillText(canvas, paint, t)
    }

    /**
     * Draws with the fill paint. The y value goes through adjustBaselineY because drawText places
     * text on its baseline.
     */
    fun fillText(canvas: Canvas, paint: StyledPaint, info: Canvas2DContext.TextInfo) {
        canvas.drawText(
            info.text,
            info.x,
            paint.adjustBaselineY(info.y),
            paint.applyFill()
        )
    }
}
