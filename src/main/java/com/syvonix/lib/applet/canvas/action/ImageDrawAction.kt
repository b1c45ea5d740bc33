/*
 * Draws an image, from a network URL or an app-local file, onto a canvas, taking its path and
 * geometry from a JSON array. The constructor resolves the path. loadBitmap reads the crop, offset
 * and size values according to the array length (3, 5 or 9 entries), loads the image
 * asynchronously, computes srcRect and dstRectF, and posts the bitmap to the main thread. draw
 * paints nothing until a live bitmap is stored, and it hands the actual drawing to the subclass's
 * drawBitmap. dispose recycles the bitmap.
 */
package com.syvonix.lib.applet.canvas.action

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.webkit.URLUtil
import com.syvonix.lib.applet.canvas.ops.StyledPaint
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.nanOrDefault
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONArray

internal abstract class ImageDrawAction(
    context: Context, private val params: JSONArray
) : DrawActionBase<Bitmap>() {

    private val imagePath: String

    /**
     * Crop origin and size in bitmap pixels; a width or height of 0 or less extends the crop to
     * the bitmap's right or bottom edge.
     */
    private var cropX = 0f
    private var cropY = 0f
    private var cropWidth = -1f
    private var cropHeight = -1f
    /**
     * Destination origin; a drawWidth or drawHeight of 0 or less falls back to the bitmap's
     * natural size.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    private var drawWidth = -1f
    private var drawHeight = -1f

    /**
     * Set only by a successful load; it is null before that and again after dispose.
     */
    private var bitmap: Bitmap? = null
    private val srcRect = Rect()
    private val dstRectF = RectF()

    init {
        var path = params.optString(0) ?: ""
        // Non-network paths are resolved to an absolute local file, and the cast throws if the
        // context is not a FinAppHomeActivity.
        if (!URLUtil.isNetworkUrl(path)) {
            path = (context as FinAppHomeActivity).mAppConfig.getLocalFileAbsolutePath(context, path)
        }
        imagePath = path
    }

    override fun start(paint: StyledPaint) {}

    override fun finish(paint: StyledPaint) {}

    override fun draw(canvas: Canvas, paint: StyledPaint) {
        val bitmap = this.bitmap
        // This skips drawing while the load is pending or after dispose has recycled the bitmap.
        if (bitmap != null && !bitmap.isRecycled) {
            drawBitmap(canvas, bitmap, srcRect, dstRectF, paint)
        }
    }

    abstract fun drawBitmap(
        canvas: Canvas,
        bitmap: Bitmap,
        srcRect: Rect,
        dstRectF: RectF,
        paint: StyledPaint
    )

    open fun loadBitmap(context: Context, onResult: (Bitmap) -> Unit) {
        // Any other length leaves the defaults: origin 0,0, the full bitmap and its natural size.
        if (params.length() == 3) {
            offsetX = params.optDouble(1).toFloat()
            offsetY = params.optDouble(2).toFloat()
        } else if (params.length() == 5) {
            offsetX = params.optDouble(1).toFloat()
            offsetY = params.optDouble(2).toFloat()
            drawWidth = params.optDouble(3, -1.0).nanOrDefault(-1.0).toFloat()
            drawHeight = params.optDouble(4, -1.0).nanOrDefault(-1.0).toFloat()
            FinAppTrace.d(
                "ImageDrawAction",
                "onCreate(${this.params.length()} dx=$offsetX, dy=$offsetY, dWidth=$drawWidth, dHeight=$drawHeight)"
            )
        } else if (params.length() == 9) {
            cropX = params.optDouble(1, 0.0).nanOrDefault(0.0).toFloat()
            cropY = params.optDouble(2, 0.0).nanOrDefault(0.0).toFloat()
            cropWidth = params.optDouble(3, -1.0).nanOrDefault(-1.0).toFloat()
            cropHeight = params.optDouble(4, -1.0).nanOrDefault(-1.0).toFloat()
            offsetX = params.optDouble(5).toFloat()
            offsetY = params.optDouble(6).toFloat()
            drawWidth = params.optDouble(7, -1.0).nanOrDefault(-1.0).toFloat()
            drawHeight = params.optDouble(8, -1.0).nanOrDefault(-1.0).toFloat()
        }

        ImageLoader.get(context).load(imagePath, object : BitmapCallback {

            override fun onLoadSuccess(bitmap: Bitmap) {
                this@ImageDrawAction.bitmap = bitmap

                val cropLeft = cropX.toInt()
                val cropTop = cropY.toInt()
                // A 100 px wide bitmap with cropX 20 and cropWidth -1 gives a right edge of
                // 20+80=100; with cropWidth 30 it gives 50.
                val cropEndX = cropLeft + if (cropWidth <= 0) (bitmap.width - cropLeft) else cropWidth.toInt()
                val cropEndY = cropTop + if (cropHeight <= 0) (bitmap.height - cropTop) else cropHeight.toInt()
                srcRect.set(cropLeft, cropTop, cropEndX, cropEndY)

                // With offsetX 10, drawWidth -1 and a bitmap 100 px wide, the destination spans x
                // from 10 to 110.
                val drawEndX = offsetX + if (drawWidth <= 0) bitmap.width.toFloat() else drawWidth
                val drawEndY = offsetY + if (drawHeight <= 0) bitmap.height.toFloat() else drawHeight
                dstRectF.set(
                    offsetX,
                    offsetY,
                    drawEndX,
                    drawEndY
                )

                FinAppTrace.d("ImageDrawAction", "ImageDrawStep.execute srcRect=$srcRect dstRectF=$dstRectF")
                // onResult runs on the main thread, and a failed load stores nothing and never
                // calls it.
                MainHandler.get().post { onResult(bitmap) }
            }

            override fun onLoadFailure() {}

        })
    }

    override fun dispose() {
        bitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
            bitmap = null
        }
    }

}
