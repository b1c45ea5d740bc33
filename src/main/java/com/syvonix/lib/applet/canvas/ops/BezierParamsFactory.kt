/*
 * Turns a six-number JSON array into the two control points and the end point of a cubic Bezier
 * segment, reading the array on each invoke.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.BezierCurveTo
import org.json.JSONArray

internal class BezierParamsFactory(private val array: JSONArray) : () -> BezierCurveTo {
    override fun invoke(): BezierCurveTo {
        // optDouble gives NaN for missing or non-numeric entries, so a short array yields NaN
        // coordinates rather than an error.
        return BezierCurveTo(
            // cp1x: Float,
            array.optDouble(0).toFloat(),
            // cp1y: Float,
            array.optDouble(1).toFloat(),
            // cp2x: Float,
            array.optDouble(2).toFloat(),
            // cp2y: Float,
            array.optDouble(3).toFloat(),
            // x: Float,
            array.optDouble(4).toFloat(),
            // y: Float
            array.optDouble(5).toFloat(),
        )
    }
}
