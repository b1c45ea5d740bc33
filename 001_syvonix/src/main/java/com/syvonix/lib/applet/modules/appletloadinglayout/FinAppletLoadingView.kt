/*
 * Draws an animated loading indicator, a thin rounded-square outline with a dot bitmap that
 * travels around it and turns to follow its direction. Init builds the outline once as a Path and
 * gives it to a PathMeasure. A ValueAnimator keeps sweeping progress from 0 to 1, and on each
 * frame onDraw maps that fraction to a point and a tangent on the outline. The animator is
 * cancelled on detach and restarted on attach.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ui.ext.dipToPx
import kotlin.math.PI
import kotlin.math.atan2

class FinAppletLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Preferred size in pixels, 84dp. onMeasure reports it, and it sets the outer bound of the
     * outline, which keeps these coordinates even when the view is measured at another size.
     */
    private val width: Int
    private val height: Int
    private val paint: Paint
    private val pathLength: Float
    private val pathMeasure: PathMeasure
    private var progress = 0f
    private val path: Path
    private val position: FloatArray
    private val tangent: FloatArray
    private val dotBitmap: Bitmap
    private val animator: ValueAnimator

    init {
        val lineWidth = dipToPx(context, 1f).toFloat()
        val dotSize = dipToPx(context, 7f).toInt()
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = lineWidth
            color = ContextCompat.getColor(context, R.color.color_ebeced)
        }
        width = dipToPx(context, 84f).toInt()
        height = dipToPx(context, 84f).toInt()
        val padding = dipToPx(context, 10f).toInt()
        // Rounded-square track the loading dot travels along
        path = Path()
        val left = padding + 0 + lineWidth / 2
        val top = padding + 0 + lineWidth / 2
        // Each corner is cut back by dotSize along both edges and joined with a quadratic curve
        // whose control point sits near the corner. In dp, ignoring rounding, the top edge runs
        // from 17.5 to 66.5, a straight run of 49dp.
        path.moveTo(left + dotSize, top)
        path.lineTo(width - padding - lineWidth / 2 - dotSize, top)
        path.quadTo(
            width - padding.toFloat(),
            0 + padding.toFloat(),
            width - padding - lineWidth / 2,
            top + dotSize
        )
        path.lineTo(
            width - padding - lineWidth / 2,
            height - padding - lineWidth / 2 - dotSize
        )
        path.quadTo(
            width - padding - lineWidth / 2,
            height - padding - lineWidth / 2,
            width - padding - lineWidth / 2 - dotSize,
            height - padding - lineWidth / 2
        )
        path.lineTo(left + dotSize, height - padding - lineWidth / 2)
        path.quadTo(
            left,
            height - padding - lineWidth / 2,
            left,
            height - padding - lineWidth / 2 - dotSize
        )
        path.lineTo(left, top + dotSize)
        path.quadTo(left, top, left + dotSize, top)
        pathMeasure = PathMeasure().apply { setPath(path, false) }
        pathLength = pathMeasure.length
        // Started in init and repeats while the view is attached; every frame stores the fraction and redraws.
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener {
                this@FinAppletLoadingView.progress = it.animatedValue as Float
                this@FinAppletLoadingView.invalidate()
            }
            duration = 1200
            repeatCount = ValueAnimator.INFINITE
        }
        animator.start()
        position = FloatArray(2)
        tangent = FloatArray(2)
        dotBitmap =
            BitmapFactory.decodeResource(resources, R.drawable.fin_applet_ic_applet_loading_dot)
    }

    private fun measureWidth(widthMeasureSpec: Int): Int {
        val specMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val specSize = View.MeasureSpec.getSize(widthMeasureSpec)
        return when (specMode) {
            View.MeasureSpec.EXACTLY -> specSize
            // AT_MOST takes the preferred 84dp unless the parent offers less, and UNSPECIFIED
            // always takes 84dp.
            View.MeasureSpec.AT_MOST -> width.coerceAtMost(specSize)
            else -> width
        }
    }

    private fun measureHeight(heightMeasureSpec: Int): Int {
        val specMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val specSize = View.MeasureSpec.getSize(heightMeasureSpec)
        return when (specMode) {
            View.MeasureSpec.EXACTLY -> specSize
            View.MeasureSpec.AT_MOST -> height.coerceAtMost(specSize)
            else -> height
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.run {
            save()
            translate(0f, 0f)
            drawPath(path, paint)
            // Fills position with the point at that distance and tangent with the direction there.
            // At progress 0.5 the dot is roughly opposite its start, at the right-hand end of the
            // bottom edge.
            pathMeasure.getPosTan(pathLength * progress, position, tangent)
            // Converts the tangent to degrees. On the right edge the path runs downward, so the
            // tangent is (0, 1), atan2 gives π/2 and the dot turns 90 degrees.
            val degrees = (atan2(tangent[1].toDouble(), tangent[0].toDouble()) * 180 / PI).toFloat()
            // Rotating the canvas about the dot's centre lets the bitmap be drawn axis-aligned and
            // still appear turned along the path.
            rotate(degrees, position[0], position[1])
            drawBitmap(
                dotBitmap,
                position[0] - dotBitmap.width / 2,
                position[1] - dotBitmap.height / 2,
                paint
            )
            restore()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // After a detach has cancelled the animator, isStarted is false, so reattaching restarts
        // the sweep from the beginning.
        if (!animator.isStarted) animator.start()
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the per-frame invalidate calls while the view has no window.
        animator.cancel()
        super.onDetachedFromWindow()
    }
}
