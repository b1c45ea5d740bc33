/*
 * Loads the image once, turns it into a BitmapShader whose tile modes come from the repetition
 * string, and sets it as the fill or stroke shader. The first apply only starts the load and sets
 * no shader. A successful load redraws the canvas, so the next apply finds the shader. A failed
 * load clears the loading flag, so the next apply tries again.
 */
package com.syvonix.lib.applet.canvas.paint.style

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader
import android.webkit.URLUtil
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext
import com.syvonix.lib.applet.canvas.ops.StyledPaint
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader

/**
 * An image pattern: the image is loaded on the first apply, and the canvas is redrawn once its
 * shader exists. repetition is "repeat", "repeat-x", "repeat-y" or "no-repeat".
 */
class PatternStyle(
    canvasContext: Canvas2DContext,
    type: String,
    private val image: String,
    private val repetition: String
) : Style(canvasContext, type) {

    /**
     * Null until the bitmap has loaded; once set, createShader returns early and the same shader
     * is reused.
     */
    private var pattern: Shader? = null

    /**
     * True while a load is in flight, so repeated applies before the bitmap arrives do not start
     * more loads.
     */
    private var loading = false

    private fun createShader(context: Context) {
        // Both guards are needed: pattern stops reloads after success, and loading stops duplicate
        // requests while the first is still running.
        if (pattern != null || loading) {
            return
        }
        // Set before the request starts, so a callback that runs at once still sees a consistent
        // state. For a non-network path the context must be a FinAppHomeActivity, because of the
        // cast in the next statement.
        loading = true
        // Non-network paths are applet-local files, as for drawImage.
        val path = if (URLUtil.isNetworkUrl(image)) image
        else (context as FinAppHomeActivity).mAppConfig.getLocalFileAbsolutePath(context, image)
        ImageLoader.get(context).load(path, object : BitmapCallback {

            override fun onLoadSuccess(bitmap: Bitmap) {
                // Each axis repeats only when its name or "repeat" is given. For example,
                // "repeat-x" gives REPEAT across and CLAMP down, and "no-repeat" or any unknown
                // string clamps both axes.
                val tileX = if (repetition == "repeat" || repetition == "repeat-x") Shader.TileMode.REPEAT else Shader.TileMode.CLAMP
                val tileY = if (repetition == "repeat" || repetition == "repeat-y") Shader.TileMode.REPEAT else Shader.TileMode.CLAMP
                pattern = BitmapShader(bitmap, tileX, tileY)
                // Without this redraw the image would show only after some unrelated redraw, since
                // the apply that started the load set no shader.
                canvasContext.invalidateCanvas()
            }

            override fun onLoadFailure() {
                // Only the flag is cleared. With pattern still null, the next applyFill or
                // applyStroke requests the image again.
                loading = false
            }
        })
    }

    override fun applyFill(context: Context, paint: StyledPaint) {
        createShader(context)
        // Does nothing while the image is loading or after a failed load, leaving the paint's
        // previous shader in place.
        pattern?.let(FillShaderSetter(paint))
    }

    override fun applyStroke(context: Context, paint: StyledPaint) {
        createShader(context)
        pattern?.let(StrokeShaderSetter(paint))
    }

    /**
     * Leaves both the shader and the loading flag as they are, so a reused pattern style does not
     * load its image again.
     */
    override fun reset() {
    }

}
