/*
 * Reads x, y, width and height from the first four array entries to describe a rectangle step.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class RectParser(private val array: JSONArray) : () -> Canvas2DContext.RectPath {
    override fun invoke(): Canvas2DContext.RectPath {
        // optDouble without a fallback yields NaN for a missing or non-numeric entry.
        val x = array.optDouble(0).toFloat()
        val y = array.optDouble(1).toFloat()
        val width = array.optDouble(2).toFloat()
        val height = array.optDouble(3).toFloat()
        return Canvas2DContext.RectPath(x, y, width, height)
    }
}
