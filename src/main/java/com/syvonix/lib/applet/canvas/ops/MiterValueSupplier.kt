/*
 * Reads index 0 as a float on each call; a missing or non-numeric entry becomes NaN.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class MiterValueSupplier(
    private val array: JSONArray
) : Function0<Float> {

    override fun invoke(): Float {
        return array.optDouble(0).toFloat()
    }
}
