/*
 * Builds a ShadowLayer on each call from a JSON array laid out as dx, dy, radius, then an RGBA
 * color array.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Color
import org.json.JSONArray

internal class ShadowFactory(
    private val array: JSONArray
) : Function0<Canvas2DContext.ShadowLayer> {

    override fun invoke(): Canvas2DContext.ShadowLayer {
        val dx = array.optDouble(0).toFloat()
        val dy = array.optDouble(1).toFloat()
        val radius = array.optDouble(2).toFloat()
        val color = array.getJSONArray(3)
        val r = color.optInt(0)
        val g = color.optInt(1)
        val b = color.optInt(2)
        val a = color.optInt(3)
        // The JSON order is RGBA but argb takes alpha first, so [255, 0, 0, 128] gives red at
        // about half opacity.
        val shadowColor = Color.argb(a, r, g, b)
        return Canvas2DContext.ShadowLayer(radius, dx, dy, shadowColor)
    }

}
