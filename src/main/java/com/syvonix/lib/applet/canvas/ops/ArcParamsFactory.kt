/*
 * Builds an Arc from a JSON array laid out as [x, y, r, start, end, anticlockwise], with angles
 * given in radians and converted to degrees.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.Arc
import org.json.JSONArray

internal class ArcParamsFactory(private val array: JSONArray) : () -> Arc {
    override fun invoke(): Arc {
        val x = array.optDouble(0).toFloat()
        val y = array.optDouble(1).toFloat()
        val r = array.optDouble(2).toFloat()
        val s = array.optDouble(3) % 360
        val e = array.optDouble(4) % 360
        val anticlockwise = array.optBoolean(5)
        val startAngle = Math.toDegrees(s).toFloat()
        // The sweep is end minus start, steered to the requested direction. Examples: 90
        // anticlockwise becomes 90−360 = −270, −90 clockwise becomes 270, and any multiple of 360
        // becomes ±360. A NaN difference fails every test and passes through unchanged.
        val sweepAngle = Math.toDegrees(e).toFloat().minus(startAngle).run {
            when {
                this == 0f -> 0f
                this % 360f == 0f -> if (anticlockwise) -360f else 360f
                anticlockwise -> if (this > 0f) this % 360f - 360f else this
                else -> if (this < 0f) this % 360f + 360f else this
            }
        }
        return Arc(x, y, r, startAngle, sweepAngle)
    }
}
