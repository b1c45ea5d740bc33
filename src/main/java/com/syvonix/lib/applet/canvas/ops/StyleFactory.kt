package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.paint.style.Style
import org.json.JSONArray

internal class StyleFactory(
    private val drawer: StrokeStyleHandler,
    private val data: JSONArray
) : Function0<Style> {

    /**
     * Each call builds a new Style from the raw JSON arguments.
     */
    override fun invoke(): Style {
        return Style.create(drawer.map.canvas2DContext, data)
    }
}
