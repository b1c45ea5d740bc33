/*
 * Applies a six-value transform to the canvas on top of its current matrix. createValue reads the
 * scale, skew and translation values into a Transform that carries its own Matrix. onDraw copies
 * the canvas matrix into that Matrix, post-applies the transform and sets the result back on the
 * canvas.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext.Transform
import org.json.JSONArray

internal class TransformOp(private val handler: TransformHandler, private val data: JSONArray) :
    Canvas2DContext.TypedAction<Transform>() {

    override fun createValue(): Transform {
        // data is ordered as (scaleX, skewY, skewX, scaleY, translateX, translateY)
        return Transform(
            scaleX = data.optDouble(0).toFloat(),
            scaleY = data.optDouble(3).toFloat(),
            skewX = data.optDouble(2).toFloat(),
            skewY = data.optDouble(1).toFloat(),
            translateX = data.optDouble(4).toFloat(),
            translateY = data.optDouble(5).toFloat(),
            // holds the canvas matrix in onDraw
            matrix = Matrix()
        )
    }

    override fun onDraw(canvas: Canvas, paint: StyledPaint, t: Transform) {
        // getMatrix overwrites the stored matrix, so each draw starts from the canvas's current
        // state instead of piling onto an earlier result.
        canvas.getMatrix(t.matrix)
        t.matrix.apply {
            postScale(t.scaleX, t.scaleY)
            postSkew(t.skewX, t.skewY)
            // Only the translation is multiplied by the context's scale factors: translateX 10
            // with scaleX 2 moves 20 pixels, while scale and skew pass unchanged.
            postTranslate(t.translateX * handler.handlers.context.scaleX, t.translateY * handler.handlers.context.scaleY)
        }
        canvas.setMatrix(t.matrix)
    }
}
