/*
 * Parses the arguments [text, x, y, maxWidth] into a Text for stroking.
 */
package com.syvonix.lib.applet.canvas.ops

import com.syvonix.lib.applet.ext.screen.nanOrDefault
import org.json.JSONArray

internal class StrokeTextSupplier(private val data: JSONArray) : () -> Canvas2DContext.Text {
    override fun invoke(): Canvas2DContext.Text {
        val text = data.getString(0)
        val x = data.optDouble(1).toFloat()
        val y = data.optDouble(2).toFloat()
        // A missing fourth value gives NaN from optDouble, which nanOrDefault turns into -1.
        val maxWidth = data.optDouble(3).nanOrDefault(-1f).toFloat()
        return Canvas2DContext.Text(text, x, y, maxWidth)
    }
}
