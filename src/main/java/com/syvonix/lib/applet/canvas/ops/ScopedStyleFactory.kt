package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.paint.style.Style
import org.json.JSONArray

internal class ScopedStyleFactory(
    private val factory: FillStyleHandler,
    private val data: JSONArray
) : Function0<Style> {

    /**
     * Each call creates a new Style from data, using the context from the factory's map.
     */
    override fun invoke(): Style {
        return Style.create(factory.methodMap.canvas2DContext, data)
    }

}
