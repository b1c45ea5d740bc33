package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class BaselineValueSupplier(
    private val array: JSONArray
) : Function0<String> {

    override fun invoke(): String {
        // Reads the baseline string at index 0; a missing value yields an empty string, not null.
        return array.optString(0)
    }
}
