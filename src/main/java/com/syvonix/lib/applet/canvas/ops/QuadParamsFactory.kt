/*
 * Reads a control point and an end point from a four-number JSON array into a QuadraticCurveTo.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.QuadraticCurveTo
import org.json.JSONArray

internal class QuadParamsFactory(private val array: JSONArray) : () -> QuadraticCurveTo {
    override fun invoke(): QuadraticCurveTo {
        // Indices 0–3 map to cpx, cpy, x, y. A missing or non-numeric entry becomes NaN rather
        // than throwing.
        return QuadraticCurveTo(
            // cpx
            array.optDouble(0).toFloat(),
            // cpy
            array.optDouble(1).toFloat(),
            // x
            array.optDouble(2).toFloat(),
            // y
            array.optDouble(3).toFloat()
        )
    }
}
