/*
 * Returns the first JSON argument as the line cap, or an empty string when index 0 is missing.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class LineCapReader(private val array: JSONArray) : () -> String {
    override fun invoke(): String = array.optString(0)
}
