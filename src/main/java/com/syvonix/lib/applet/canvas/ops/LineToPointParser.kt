/*
 * Reads an x, y point from the first two array entries for a line step.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class LineToPointParser(private val array: JSONArray) : () -> Canvas2DContext.To {
    override fun invoke(): Canvas2DContext.To {
        // optDouble with a fallback turns a missing or non-numeric entry into 0, so [5] gives (5,
        // 0).
        val x = array.optDouble(0, 0.0).toFloat()
        val y = array.optDouble(1, 0.0).toFloat()
        return Canvas2DContext.To(x, y)
    }
}
