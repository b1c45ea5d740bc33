/*
 * Shifts the canvas origin by the first two JSON values; a missing value becomes NaN from
 * optDouble and is passed on unchanged.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.PointF
import org.json.JSONArray

internal class TranslateOp(private val data: JSONArray) :
    Canvas2DContext.TypedAction<PointF>() {

    override fun createValue(): PointF {
        return PointF(
            data.optDouble(0).toFloat(),
            data.optDouble(1).toFloat()
        )
    }

    override fun onDraw(canvas: Canvas, paint: StyledPaint, t: PointF) {
        canvas.translate(t.x, t.y)
    }
}
