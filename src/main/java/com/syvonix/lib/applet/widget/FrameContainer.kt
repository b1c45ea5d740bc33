/*
 * Frame layout that sizes itself to fit its widest and its tallest child, each including margins
 * and its own padding, without checking the parent's size limits.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import kotlin.math.max

open class FrameContainer(context: Context) : FrameLayout(context) {

    companion object {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var x = 0
        var y = 0

        FinAppTrace.d("FrameContainer", "child count=${childCount}")
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Each child must carry FrameLayout margin params, or this cast throws.
            val params = child.layoutParams as LayoutParams

            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            // Width and height are maxed separately, so a 100px-wide child plus a separate
            // 50px-tall child give 100 by 50 plus padding and margins.
            x = max(x, child.measuredWidth + params.leftMargin + params.rightMargin + paddingLeft + paddingRight)
            y = max(y, child.measuredHeight + params.topMargin + params.bottomMargin + paddingTop + paddingBottom)
        }

        setMeasuredDimension(
            MeasureSpec.makeMeasureSpec(x, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(y, MeasureSpec.EXACTLY)
        )
    }
}
