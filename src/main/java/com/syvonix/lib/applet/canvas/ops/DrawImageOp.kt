/*
 * Draws the bitmap for a canvas image step by overriding ImageDrawAction's drawBitmap hook, which
 * logs the canvas id and method name before drawing.
 */
package com.syvonix.lib.applet.canvas.ops

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.canvas.action.ImageDrawAction
import com.syvonix.lib.applet.client.FinAppTrace
import org.json.JSONArray

/**
 * The handler and method are kept only to build the trace message in drawBitmap, while the image
 * arguments reach ImageDrawAction as imageData.
 */
internal class DrawImageOp(
    private val handler: DrawImageHandler,
    private val method: String,
    data: JSONArray,
    context: Context,
    imageData: JSONArray
) : ImageDrawAction(context, imageData) {

    /**
     * Draws the src region of the bitmap scaled into dst, using the paint returned by
     * applyFillAndStroke.
     */
    override fun drawBitmap(canvas: Canvas, bitmap: Bitmap, src: Rect, dst: RectF, paint: StyledPaint) {
        FinAppTrace.d("Canvas2DContext", "onDrawImage(${handler.handlers.context.getCanvas().canvasId} - $method)")
        canvas.drawBitmap(bitmap, src, dst, paint.applyFillAndStroke())
    }
}
