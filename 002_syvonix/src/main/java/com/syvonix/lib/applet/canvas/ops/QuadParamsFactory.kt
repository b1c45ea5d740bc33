package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.QuadParams
import org.json.JSONArray

internal class QuadParamsFactory(private val array: JSONArray) : () -> QuadParams {
    override fun invoke(): QuadParams {
        // Reads the control point, then the end point. A short array yields NaN coordinates.
        return QuadParams(
            // cpx
            array.optDouble(0).toFloat(),
            // cpy
            array.optDouble(1).toFloat(),
            // x
            array.optDouble(2).toFloat(),
            // y
            array.optDouble(3).toFloat()
        )
    }
}
