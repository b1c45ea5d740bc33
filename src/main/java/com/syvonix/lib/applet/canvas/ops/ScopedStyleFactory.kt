package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.canvas.paint.style.Style2
import org.json.JSONArray

internal class ScopedStyleFactory(
    private val factory: FillStyleHandler,
    private val data: JSONArray
) : Function0<Style2> {

    /**
     * Each call creates a new Style2 from data, using the context from the factory's map.
     */
    override fun invoke(): Style2 {
        return Style2.create(factory.methodMap.canvas2DContext, data)
    }

}
