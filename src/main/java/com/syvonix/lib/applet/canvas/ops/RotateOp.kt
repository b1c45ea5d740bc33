/*
 * Rotates the canvas about its current origin by the first JSON value, read as radians.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.ext.screen.nanOrDefault
import org.json.JSONArray

internal class RotateOp(private val data: JSONArray) : Canvas2DContext.TypedAction<Float>() {
    override fun createValue(): Float {
        val angle = data.optDouble(0).nanOrDefault(0)
        // Canvas.rotate takes degrees, so pi/2 becomes 90; a missing angle becomes 0.
        return Math.toDegrees(angle).toFloat()
    }

    override fun onDraw(canvas: Canvas, paint: StyledPaint, angle: Float) {
        canvas.rotate(angle)
    }
}
