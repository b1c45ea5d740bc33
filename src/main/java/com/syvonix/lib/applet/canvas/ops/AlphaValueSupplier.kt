/*
 * Returns getColorChannel's reading of index 0 of the array, recomputed on every invocation.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.ext.screen.getColorChannel
import org.json.JSONArray

internal class AlphaValueSupplier(
    private val array: JSONArray
) : Function0<Int> {

    override fun invoke(): Int {
        return array.getColorChannel(0)
    }
}
