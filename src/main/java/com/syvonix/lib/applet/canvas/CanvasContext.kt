package com.syvonix.lib.applet.canvas

import java.io.File

/**
 * The drawing context of a canvas: it knows its target and exports the drawn content to a file.
 */
interface CanvasContext {

    fun getCanvas(): CanvasTarget

    fun exportToFile(
        tempDir: File,
        sx: Float,
        sy: Float,
        dWidth: Float,
        dHeight: Float,
        destWidth: Int,
        destHeight: Int,
        fileType: String,
        quality: Float,
        onSuccess: (File) -> Unit,
        onFail: (Throwable) -> Unit
    )
}
