/*
 * Returns the join name at index 0 of the array, read afresh on each call.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class JoinValueSupplier(
    private val array: JSONArray
) : Function0<String> {

    override fun invoke(): String {
        return array.optString(0)
    }
}
