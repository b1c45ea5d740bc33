/*
 * Lifecycle for a draw action: start and finish hooks around draw, all sharing one StyledPaint,
 * then dispose.
 */
package com.syvonix.lib.applet.canvas.action

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.ops.StyledPaint

internal interface DrawAction {
    fun start(paint: StyledPaint)
    fun finish(paint: StyledPaint)
    fun draw(canvas: Canvas, paint: StyledPaint)
    fun dispose()
}
