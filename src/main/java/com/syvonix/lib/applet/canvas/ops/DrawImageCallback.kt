/*
 * Called with a loaded bitmap, this logs the canvas id and method name and then invalidates the
 * canvas through the handler's shared context so it redraws; the bitmap itself is not read.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Bitmap
import com.syvonix.lib.applet.client.FinAppTrace

internal class DrawImageCallback(
    private val handler: DrawImageHandler,
    private val method: String
) : (Bitmap) -> Unit {

    override fun invoke(bitmap: Bitmap) {
        this.onBitmapReady(bitmap)
    }

    fun onBitmapReady(bitmap: Bitmap) {
        FinAppTrace.d("Canvas2DContext", "execute(${handler.handlers.context.getCanvas().canvasId} - $method)")
        handler.handlers.context.invalidateCanvas()
    }
}
