/*
 * Sizes the layout to its largest child. Each child is measured against the parent's own specs.
 * The widest and tallest child, each with its margins plus the parent's padding, set the final
 * width and height.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlin.math.max

internal open class WrapContentFrameLayout(context: Context) : FrameLayout(context) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var maxWidth = 0
        var maxHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childParams = child.layoutParams as LayoutParams
            // Used width and height are zero, so every child is measured against the full parent
            // specs rather than the space left by earlier children. Children stack on top of each
            // other in a frame.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            // Example: a child 100 wide with margins 8 and 8, inside padding 4 and 4, gives 124.
            maxWidth = max(
                maxWidth,
                (child.measuredWidth + childParams.leftMargin + childParams.rightMargin) + paddingLeft + paddingRight
            )
            maxHeight = max(
                maxHeight,
                (child.measuredHeight + childParams.topMargin + childParams.bottomMargin) + paddingTop + paddingBottom
            )
        }

        setMeasuredDimension(
            View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY)
        )
    }
}
