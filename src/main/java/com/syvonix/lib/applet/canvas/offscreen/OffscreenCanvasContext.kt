/*
 * Canvas2DContext for an OffscreenCanvas that inherits the parent's drawing behaviour but declines
 * file export.
 */
package com.syvonix.lib.applet.canvas.offscreen

import com.syvonix.lib.applet.canvas.ops.Canvas2DContext
import java.io.File

class OffscreenCanvasContext(offscreenCanvas: OffscreenCanvas) : Canvas2DContext(offscreenCanvas) {

    override fun exportToFile(
        tempDir: File,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (file: File) -> Unit,
        onFail: (t: Throwable) -> Unit
    ) {
        // Fails at once through onFail, never calling onSuccess or reading any of the other
        // arguments.
        onFail(UnsupportedOperationException("Offscreen canvas do not support this function."))
    }

}
