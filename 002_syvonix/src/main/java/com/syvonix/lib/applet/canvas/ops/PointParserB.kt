package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

private class PointParserB(private val array: JSONArray) : () -> Canvas2DContext.Point2 {
    override fun invoke(): Canvas2DContext.Point2 {
        // Either coordinate falls back to 0 when its entry is absent.
        val x = array.optDouble(0, 0.0).toFloat()
        val y = array.optDouble(1, 0.0).toFloat()
        return Canvas2DContext.Point2(x, y)
    }
}
