package com.syvonix.lib.applet.canvas

import android.content.Context
import android.graphics.Bitmap

/**
 * A drawing surface with its id, size, context and bitmap.
 */
interface CanvasTarget {

    val canvasId: String

    val width: Int

    val height: Int

    val context: Context

    val canvasContext: CanvasContext

    val bitmap: Bitmap

    fun release()
}
