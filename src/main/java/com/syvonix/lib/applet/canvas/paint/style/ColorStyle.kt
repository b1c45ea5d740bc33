/*
 * Solid color style: the RGBA array becomes one color int at construction, and that int is set as
 * the paint's fill or stroke color.
 */
package com.syvonix.lib.applet.canvas.paint.style

import android.content.Context
import android.graphics.Color
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext
import com.syvonix.lib.applet.canvas.ops.StyledPaint
import com.syvonix.lib.applet.ext.screen.getColorChannel
import org.json.JSONArray

class ColorStyle(canvasContext: Canvas2DContext, type: String, colorJA: JSONArray) : Style(canvasContext, type) {

    /**
     * The array is ordered red, green, blue, alpha, while Color.argb takes alpha first, so index 3
     * leads.
     */
    private val color = Color.argb(
        colorJA.getColorChannel(3),
        colorJA.getColorChannel(0),
        colorJA.getColorChannel(1),
        colorJA.getColorChannel(2)
    )

    override fun applyFill(context: Context, paint: StyledPaint) {
        paint.setFillColor(color)
    }

    override fun applyStroke(context: Context, paint: StyledPaint) {
        paint.setStrokeColor(color)
    }

    override fun reset() {
    }

}
