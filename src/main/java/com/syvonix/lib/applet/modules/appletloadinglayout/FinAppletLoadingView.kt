/*
 * Draws a rounded-rectangle track with a dot image that travels once around it per animation
 * cycle. A ValueAnimator writes its 0..1 fraction into progress and invalidates. onDraw turns
 * progress into a distance along the track, places the dot there and rotates it to follow the
 * track. The track is built once from the default size, so a larger measured size leaves it
 * unscaled.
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
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.uniplugins_mopsdk.R

class FinAppletLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val strokeWidth: Int = dipToPixel(context, 1f)
    /**
     * A stroke is centred on its path, so coordinates shift inward by half the stroke to keep its
     * outer half inside the view; a 2 px stroke gives 1 px.
     */
    private val overlayWidth = strokeWidth / 2f
    /**
     * Length of each curved corner of the track; every straight edge stops this far short of a
     * corner.
     */
    private val padding = dipToPixel(context, 7f)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@FinAppletLoadingView.strokeWidth.toFloat()
        color = ContextCompat.getColor(context, R.color.color_ebeced)
    }

    private val defaultWidth = dipToPixel(context, 84f)
    private val defaultHeight = dipToPixel(context, 84f)

    /**
     * Margin between each view edge and the track, added to overlayWidth.
     */
    private val corner = dipToPixel(context, 10f)

    // Rounded-rectangle track along which the loading dot moves
    private val path: Path = Path().apply {
        // The track starts just after the top-left curve and runs clockwise. The last quadTo ends
        // back on this point, so progress 0 and 1 land on the same spot and the loop has no jump.
        moveTo(overlayWidth.toFloat() + corner + padding, overlayWidth.toFloat() + corner)
        lineTo(
            (defaultWidth - corner - overlayWidth.toFloat() - padding),
            overlayWidth.toFloat() + corner
        )
        // Each quadTo uses the sharp corner of the inset rectangle as its control point and starts
        // and ends padding away from it.
        quadTo(
            defaultWidth - corner - overlayWidth.toFloat(),
            overlayWidth.toFloat() + corner,
            defaultWidth - corner - overlayWidth.toFloat(),
            overlayWidth.toFloat() + corner + padding
        )
        lineTo(
            defaultWidth - corner - overlayWidth.toFloat(),
            defaultHeight - corner - overlayWidth.toFloat() - padding
        )
        quadTo(
            defaultWidth - corner - overlayWidth.toFloat(),
            defaultHeight - corner - overlayWidth.toFloat(),
            defaultWidth - corner - overlayWidth.toFloat() - padding,
            defaultHeight - corner - overlayWidth.toFloat()
        )
        lineTo(
            overlayWidth.toFloat() + corner + padding,
            defaultHeight - corner - overlayWidth.toFloat()
        )
        quadTo(
            overlayWidth.toFloat() + corner,
            defaultHeight - corner - overlayWidth.toFloat(),
            overlayWidth.toFloat() + corner,
            defaultHeight - corner - overlayWidth.toFloat() - padding
        )
        lineTo(
            overlayWidth.toFloat() + corner,
            overlayWidth.toFloat() + corner + padding
        )
        quadTo(
            overlayWidth.toFloat() + corner,
            overlayWidth.toFloat() + corner,
            overlayWidth.toFloat() + corner + padding,
            overlayWidth.toFloat() + corner
        )
    }

    private val pathMeasure: PathMeasure = PathMeasure().apply {
        // forceClosed is false because the path already ends at its start, so the measured length
        // is exactly one lap.
        setPath(path, false)
    }

    /**
     * Measured once; progress 0.25 places the dot a quarter lap from the start point.
     */
    private val pathLength = pathMeasure.length
    private var progress = 0f
    private val dotPosition = FloatArray(2)
    private val dotTangent = FloatArray(2)

    private val dotBitmap: Bitmap = BitmapFactory.decodeResource(
        resources,
        R.drawable.fin_applet_ic_applet_loading_dot
    )

    private val loadingAnimator: ValueAnimator


    init {
        // One lap every 1200 ms, started at construction and repeating while the view is attached.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
        animator.duration = 1200
        animator.repeatCount = ValueAnimator.INFINITE
        animator.start()
        loadingAnimator = animator
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // cancel() on detach leaves the animator not started, so reattaching starts a fresh lap
        // from progress 0.
        if (!loadingAnimator.isStarted) loadingAnimator.start()
    }

    override fun onDetachedFromWindow() {
        loadingAnimator.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Both measure helpers follow one rule. An exact size is used as given. An AT_MOST limit
     * smaller than the 84 dp default wins over it. An unspecified size gets the default.
     */
    private fun measureWidth(spec: Int): Int {
        val mode = MeasureSpec.getMode(spec)
        val size = MeasureSpec.getSize(spec)
        return when (mode) {
            // match_parent accurate
            MeasureSpec.EXACTLY -> size
            // wrap_content at most
            MeasureSpec.AT_MOST -> defaultWidth.coerceAtMost(size)
            // nothing at all
            else -> defaultWidth
        }
    }

    private fun measureHeight(spec: Int): Int {
        val mode = MeasureSpec.getMode(spec)
        val size = MeasureSpec.getSize(spec)
        return when (mode) {
            // match_parent accurate
            MeasureSpec.EXACTLY -> size
            // wrap_content at most
            MeasureSpec.AT_MOST -> defaultHeight.coerceAtMost(size)
            // nothing at all
            else -> defaultHeight
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        canvas.translate(0f, 0f)

        canvas.drawPath(path, paint)

        pathMeasure.getPosTan(pathLength * progress, dotPosition, dotTangent)

        // Tangent direction in degrees: (1,0) on the top edge gives 0 and (0,1) on the right edge
        // gives 90, so the dot turns with the track.
        val rotateAngle = (Math.atan2(dotTangent[1].toDouble(), dotTangent[0].toDouble()) * 180 / Math.PI).toFloat()
        val rotateCenterX = dotPosition[0]
        val rotateCenterY = dotPosition[1]
        canvas.rotate(rotateAngle, rotateCenterX, rotateCenterY)


        // Half the bitmap size, found by integer division, centres the image on the track point.
        val drawBitmapX = dotPosition[0] - (dotBitmap.width / 2)
        val drawBitmapY = dotPosition[1] - (dotBitmap.height / 2)
        canvas.drawBitmap(dotBitmap, drawBitmapX, drawBitmapY, paint)

        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            measureWidth(widthMeasureSpec),
            measureHeight(heightMeasureSpec)
        )
    }
}
