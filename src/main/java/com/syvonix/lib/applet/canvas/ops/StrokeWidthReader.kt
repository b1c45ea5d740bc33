/*
 * Reads the first JSON argument as a stroke width; a missing or non-numeric value yields NaN.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class StrokeWidthReader(private val array: JSONArray) : () -> Float {
    override fun invoke(): Float = array.optDouble(0).toFloat()
}
