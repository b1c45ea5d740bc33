/*
 * Describes a canvas surface: its id, size, Context, drawing context, bitmap and release.
 */
package com.syvonix.lib.applet.canvas

import android.content.Context
import android.graphics.Bitmap

interface CanvasTarget {

    val canvasId: String

    fun getWidth(): Int

    fun getHeight(): Int

    fun getContext(): Context

    val canvasContext: CanvasContext

    fun getBitmap(): Bitmap

    fun release()
}
