/*
 * Adapts a four-argument action so it can be called with a single Pair, passing first and then
 * second.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas

internal class PairUnpacker<A, B>(
    private val action: (Canvas, StyledPaint, A, B) -> Unit
) : (Canvas, StyledPaint, Pair<A, B>) -> Unit {
    override fun invoke(
        canvas: Canvas, paint: StyledPaint, t: Pair<A, B>
    ) {
        action.invoke(
            canvas, paint, t.first, t.second
        )
    }
}
