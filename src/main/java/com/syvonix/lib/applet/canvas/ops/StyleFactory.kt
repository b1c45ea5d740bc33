package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.paint.style.Style2
import org.json.JSONArray

internal class StyleFactory(
    private val drawer: StrokeStyleHandler,
    private val data: JSONArray
) : Function0<Style2> {

    /**
     * Each call builds a new Style2 from the raw JSON arguments.
     */
    override fun invoke(): Style2 {
        return Style2.create(drawer.map.canvas2DContext, data)
    }
}
