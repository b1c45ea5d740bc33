/*
 * Builds a new DashPathEffect on each call from an interval array at index 0 and a phase at index
 * 1.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray
import android.graphics.DashPathEffect

internal class DashEffectFactory(
    private val array: JSONArray
) : Function0<DashPathEffect> {

    override fun invoke(): DashPathEffect {
        // Throws JSONException when index 0 is absent or is not an array.
        val intervals = array.getJSONArray(0)
        val length = intervals.length()
        val buffer = FloatArray(length)
        for (i in 0 until length) {
            buffer[i] = intervals.optDouble(i).toFloat()
        }
        val phase = array.optDouble(1).toFloat()
        return DashPathEffect(buffer, phase)
    }
}
