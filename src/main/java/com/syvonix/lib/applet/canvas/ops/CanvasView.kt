/*
 * A View that acts as a CanvasTarget. It owns a Canvas2DContext, passes size changes to it and
 * lets it paint in onDraw. getBitmap renders the view into a new ARGB_8888 bitmap through the same
 * draw path. release requests a redraw from any thread. The view draws on a hardware layer.
 */
package com.syvonix.lib.applet.canvas.ops

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.syvonix.lib.applet.ext.screen.dp2pixels as dpToPixels
import com.syvonix.lib.applet.ext.screen.isMainThread
import com.syvonix.lib.applet.canvas.CanvasTarget

class CanvasView(context: Context) : View(context), CanvasTarget {
    companion object {
    }

    private val rect = RectF()
    /**
     * The context receives this view when the property is initialised, which happens before the
     * init block runs.
     */
    override val canvasContext: Canvas2DContext = Canvas2DContext(this)

    init {
        with(Paint()) {
            style = Paint.Style.STROKE
            color = Color.LTGRAY
            isAntiAlias = true
            strokeWidth = context.dpToPixels(1).toFloat()
            textSize = context.dpToPixels(8).toFloat()
            pathEffect = DashPathEffect(
                floatArrayOf(
                    context.dpToPixels(4).toFloat(),
                    context.dpToPixels(4).toFloat()
                ), 0f
            )
            textSize = context.dpToPixels(8).toFloat()
        }
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    /**
     * When a tag is set its toString is the id; otherwise the id is "default".
     */
    override val canvasId: String get() = if (tag != null) tag.toString() else "default"

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The context learns the new size only after the View has recorded it.
        canvasContext.onSizeChanged(w, h)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas?) {
        // A null canvas is skipped, so nothing is drawn.
        canvas?.let(canvasContext::draw)
    }

    override fun getBitmap(): Bitmap {
        // The bitmap takes the current view size, so a width or height of zero makes createBitmap
        // throw.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bmp))
        return bmp
    }

    override fun release() {
        // invalidate is called directly on the main thread; from other threads postInvalidate
        // queues the redraw instead.
        if (isMainThread()) {
            invalidate()
        } else {
            this.postInvalidate()
        }
    }
}
