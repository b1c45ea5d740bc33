/*
 * Builds a transform from six positional numbers. At draw time it rebuilds a reused Matrix from
 * that transform, folds in the size scale kept in the shared handler context, and then replaces
 * the canvas matrix.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.TypedAction
import org.json.JSONArray

internal class MatrixStep(private val handler: SetTransformHandler, private val data: JSONArray) : TypedAction<Canvas2DContext.Transform>() {

    /**
     * Missing indexes yield NaN; the values go to Transform in the order a, d, c, b, e, f, with
     * one Matrix created here and reused on every draw.
     */
    override fun createValue(): Canvas2DContext.Transform {
        val a = data.optDouble(0).toFloat()
        val b = data.optDouble(1).toFloat()
        val c = data.optDouble(2).toFloat()
        val d = data.optDouble(3).toFloat()
        val e = data.optDouble(4).toFloat()
        val f = data.optDouble(5).toFloat()
        return Canvas2DContext.Transform(a, d, c, b, e, f, Matrix())
    }

    override fun onDraw(canvas: Canvas, paint: StyledPaint, t: Canvas2DContext.Transform) {
        val matrix = t.matrix
        // Reset comes first because the post calls accumulate onto whatever the matrix already
        // holds.
        matrix.reset()
        matrix.postScale(
            t.scaleX * handler.handlers.context.scaleX,
            t.scaleY * handler.handlers.context.scaleY
        )
        matrix.postSkew(t.skewX, t.skewY)
        // Translation is scaled too: with a context scaleX of 2 and an x translation of 10, the
        // shift is 20 pixels.
        matrix.postTranslate(
            t.translateX * handler.handlers.context.scaleX,
            t.translateY * handler.handlers.context.scaleY
        )
        // setMatrix replaces the whole canvas matrix, so the context scale has to be folded in
        // above or drawing would lose it.
        canvas.setMatrix(t.matrix)
    }
}
