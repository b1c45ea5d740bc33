/*
 * Reads the first JSON argument as a text size, which is NaN when missing or not numeric.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class TextSizeReader(private val array: JSONArray) : () -> Float {
    override fun invoke(): Float {
        return array.optDouble(0).toFloat()
    }
}
