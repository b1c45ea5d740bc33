package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.action.DrawAction

/**
 * Adapts a draw lambda to [DrawAction]; the other callbacks do nothing.
 */
internal class DrawCallbackAdapter(private val callback: (Canvas, StyledPaint) -> Unit) : DrawAction {

    override fun start(sp: StyledPaint) = Unit

    override fun finish(sp: StyledPaint) = Unit

    /**
     * Only draw does work; start, finish and dispose are no-ops with nothing to release.
     */
    override fun draw(canvas: Canvas, sp: StyledPaint) = callback(canvas, sp)

    override fun dispose() = Unit
}
