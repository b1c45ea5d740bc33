/*
 * Reads five numbers from a JSON array into an ArcTo, which describes two points and a corner
 * radius.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.ArcTo
import org.json.JSONArray

internal class EllipseParamsFactory(private val array: JSONArray) : () -> ArcTo {
    override fun invoke(): ArcTo {
        // Index order is fixed. A missing or non-numeric entry becomes NaN through optDouble.
        return ArcTo(
            // x1
            array.optDouble(0).toFloat(),
            // y1
            array.optDouble(1).toFloat(),
            // x2
            array.optDouble(2).toFloat(),
            // y2
            array.optDouble(3).toFloat(),
            // radius
            array.optDouble(4).toFloat()
        )
    }
}
