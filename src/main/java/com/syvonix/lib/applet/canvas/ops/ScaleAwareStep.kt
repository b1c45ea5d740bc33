/*
 * Stores a logical width and height from the first two numbers. At draw time it rescales the
 * canvas so that logical size fills it, and it saves the new scale in the shared context for later
 * steps.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.SizedAction
import org.json.JSONArray

internal class ScaleAwareStep(private val factory: SetSizeHandler, private val data: JSONArray) : SizedAction() {
    override fun measure(paint: StyledPaint, size: Canvas2DContext.Size) {
        size.setSize(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
    }

    override fun drawSized(canvas: Canvas, paint: StyledPaint, size: Canvas2DContext.Size) {
        // A zero side would divide by zero in the scale below, so the step does nothing.
        if (size.width == 0f || size.height == 0f) return
        canvas.clear()
        val handlers = factory.handlers
        val context = handlers.context
        // Undo the previous scale, then scale the logical size to fill the canvas.
        canvas.scale(1f / context.scaleX, 1f / context.scaleY)
        // The undo above must run before these writes, since it uses the old values; for example,
        // a 1080 by 1920 canvas with logical size 360 by 640 gives a scale of 3 on both axes.
        context.scaleX = canvas.width / size.width
        context.scaleY = canvas.height / size.height
        canvas.scale(context.scaleX, context.scaleY)
    }
}
