/*
 * Draws into its own ARGB_8888 bitmap of the given width and height, acting as a CanvasTarget
 * whose drawing calls go through an OffscreenCanvasContext. Construction binds that bitmap to the
 * canvas. getBitmap hands out a bitmap made from it, and release clears the canvas, has the
 * context draw onto it, then refreshes the display. DisplayHelper can show the bitmap in a
 * dashed-border ImageView centered on the activity's decor view, but while isEnabled is false both
 * attachTo and refresh return at once.
 */
package com.syvonix.lib.applet.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.canvas.CanvasTarget
import com.syvonix.lib.applet.canvas.ops.clear
import com.syvonix.lib.applet.ext.screen.dp2pixels as dpToPixels
import java.lang.ref.WeakReference

class OffscreenCanvas(
    override val canvasId: String,
    context: Context,
    width: Int,
    height: Int
) : Canvas(), CanvasTarget {

    companion object

    private object DisplayHelper {

        private const val DISPLAY_TAG = "FIN_OFFSCREEN_CANVAS_DISPLAY_TAG"

        // Offscreen Canvas would use ImageView as display.
        private val isEnabled: Boolean = false

        private fun hasDisplayView(activity: Activity): Boolean {
            return findDisplayView(activity) != null
        }

        private fun findDisplayView(activity: Activity): ImageView? {
            return activity.window.decorView.findViewWithTag(DISPLAY_TAG)
        }

        fun setVisible(visible: Boolean) {
        }

        fun attachTo(activity: Activity) {
            if (!isEnabled) {
                return
            }
            // The tag lookup keeps one display view per window, however many canvases attach.
            if (hasDisplayView(activity)) {
                return
            }
            val view = ImageView(activity)
            view.tag = DISPLAY_TAG
            val shape = GradientDrawable()
            val borderWidth = 1.dpToPixels(view.context)
            val dashWidth = 4.dpToPixels(view.context).toFloat()
            val dashGap = 2.dpToPixels(view.context).toFloat()
            shape.setStroke(borderWidth, 0xFFCCCCCC.toInt(), dashWidth, dashGap)
            view.background = shape
            val frameLayout = activity.window.decorView as FrameLayout
            frameLayout.addView(view, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        }

        fun refresh(context: OffscreenCanvasContext) {
            if (!isEnabled) {
                return
            }
            val activity = context.context() as Activity
            if (!hasDisplayView(activity)) {
                return
            }
            val view = findDisplayView(activity)
            if (view != null) {
                view.setImageBitmap((context.getCanvas() as OffscreenCanvas).drawingBitmap)
            }
        }

    }

    /**
     * Held weakly so the canvas does not keep the Activity alive; getContext throws once the
     * Activity has been collected.
     */
    private val contextRef = WeakReference(context)

    override fun getContext(): Context =
        contextRef.get() ?: throw IllegalStateException("Do not use a destroyed Canvas")

    override val canvasContext = OffscreenCanvasContext(this)

    private val drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    /**
     * Built from the drawing bitmap, so callers get a separate bitmap rather than the one this
     * canvas keeps drawing into.
     */
    override fun getBitmap(): Bitmap {
        return Bitmap.createBitmap(drawingBitmap)
    }

    override fun release() {
        clear()
        canvasContext.draw(this)
        DisplayHelper.refresh(canvasContext)
    }

    /**
     * Runs after the property initializers above, so drawingBitmap already exists here. The cast
     * throws ClassCastException when context is not an Activity.
     */
    init {
        setBitmap(drawingBitmap)
        DisplayHelper.setVisible(false)
        DisplayHelper.attachTo(context as Activity)
    }

}
