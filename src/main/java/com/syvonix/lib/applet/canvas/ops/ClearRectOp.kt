package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RectF
import org.json.JSONArray

internal class ClearRectOp(private val data: JSONArray) : Canvas2DContext.TypedAction<RectF>() {

    override fun createValue(): RectF {
        val x = data.optDouble(0).toFloat()
        val y = data.optDouble(1).toFloat()
        val width = data.optDouble(2).toFloat()
        val height = data.optDouble(3).toFloat()
        // Converts (x, y, width, height) to edges; e.g. (10, 20, 30, 40) becomes left 10, top 20,
        // right 40, bottom 60.
        return RectF(x, y, x + width, y + height)
    }

    /**
     * Because of save and restore, the clip affects only this clear and not later operations.
     */
    override fun onDraw(canvas: Canvas, paint: StyledPaint, t: RectF) {
        // Save the current state of the Canvas restores it later
        canvas.save()

        // Clip the canvas to the rectangle specified by the data RectF
        canvas.clipRect(t)

        // Draw a transparent color over the clipped area, effectively clearing it
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // Restore the Canvas to its previously saved state
        canvas.restore()
    }
}
