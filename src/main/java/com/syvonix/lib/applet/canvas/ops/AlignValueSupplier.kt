/*
 * Reads element 0 of the JSON array as a string on every invocation.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class AlignValueSupplier(
    private val array: JSONArray
) : Function0<String> {

    override fun invoke(): String {
        return array.optString(0)
    }
}
