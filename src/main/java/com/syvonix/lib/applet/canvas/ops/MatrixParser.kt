/*
 * Reads six named numbers from the object at index 0 of the array and packs them into matrix
 * parameters.
 */
package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class MatrixParser(private val array: JSONArray) : () -> Canvas2DContext.MatrixParams {
    override fun invoke(): Canvas2DContext.MatrixParams {
        // getJSONObject throws a JSONException when index 0 is missing or is not an object.
        val obj = array.getJSONObject(0)
        val a = obj.optDouble("a").toFloat()
        val b = obj.optDouble("b").toFloat()
        val c = obj.optDouble("c").toFloat()
        val d = obj.optDouble("d").toFloat()
        val e = obj.optDouble("e").toFloat()
        val f = obj.optDouble("f").toFloat()
        // Missing keys come through as NaN, and the values are passed in the order a, d, c, b, e,
        // f.
        return Canvas2DContext.MatrixParams(a, d, c, b, e, f)
    }
}
