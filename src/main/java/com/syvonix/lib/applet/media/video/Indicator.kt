/*
 * Draws a row of equal rounded bars, filling the first progress bars white and the rest dark gray.
 * setMax adds or drops RectF entries and requests layout, then onMeasure spreads them across the
 * measured width. setProgress only invalidates, so onDraw repaints the colours with the rects
 * already placed.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class Indicator : View {

    private val progressPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val backgroundPaint = Paint().apply {
        color = Color.DKGRAY
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private var progress = 0
    private var max = 0
    private val density = context.resources.displayMetrics.density

    private var itemWidth = 0f
    private var itemHeight = density * 4
    private var spacing = density * 2
    /**
     * Corners use the spacing as radius, 2dp by default, while bars are 4dp tall.
     */
    private var radius = spacing
    private val rects = ArrayList<RectF>()
    private val shouldDraw get() = max > 0
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    fun setMax(newMax: Int) {
        if (max == newMax) return
        // Shrinking removes from the front, which is harmless because onMeasure repositions every
        // remaining rect by index.
        if (max > newMax) {
            while (rects.size > newMax) {
                rects.removeAt(0)
            }
        } else {
            repeat(newMax - max) {
                rects += RectF()
            }
        }
        max = newMax
        requestLayout()
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // For a 100px view with max 5 and spacing 2px, itemWidth is (100 - 4*2)/5 = 18.4, so bars
        // start at 0, 20.4, 40.8 and so on. With max 0 rects is empty and onDraw skips drawing.
        itemWidth = (measuredWidth - (max - 1) * spacing) / max
        for ((index, rectF) in rects.withIndex()) {
            val left = index * (itemWidth + spacing)
            val top = 0f
            val right = left + itemWidth
            val bottom = top + itemHeight
            rectF.set(left, top, right, bottom)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        canvas ?: return
        if (!shouldDraw) return
        for ((index, rectF) in rects.withIndex()) {
            canvas.drawRoundRect(rectF, radius, radius, paint(index))
        }
    }

    /**
     * Bars below progress get the fill paint, so progress 0 leaves all gray and progress at or
     * above max fills every bar.
     */
    private fun paint(index: Int): Paint {
        return if (index < progress) progressPaint else backgroundPaint
    }
}
