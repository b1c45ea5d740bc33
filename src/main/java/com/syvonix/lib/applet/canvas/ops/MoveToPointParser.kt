/*
 * Reads an x, y point from the first two array entries for a move step.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class MoveToPointParser(private val array: JSONArray) : () -> Canvas2DContext.To {
    override fun invoke(): Canvas2DContext.To {
        // A missing or non-numeric entry falls back to 0, so an empty array gives (0, 0).
        val x = array.optDouble(0, 0.0).toFloat()
        val y = array.optDouble(1, 0.0).toFloat()
        return Canvas2DContext.To(x, y)
    }
}
