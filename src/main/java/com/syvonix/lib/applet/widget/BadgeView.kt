/*
 * Shows a short badge label: hides itself for blank text, shows at most three characters or an
 * ellipsis, and picks an oval or rectangle background by length.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.uniplugins_mopsdk.R

class BadgeView : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setText(text: String?) {
        val content = text?.toString()
        // Null, empty or whitespace-only text sets GONE and leaves the previous label, width and
        // background unchanged.
        if (content.isNullOrBlank()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE

            val len = content.length
            val label = if (len > 3) {
                "..."
            } else {
                content
            }

            super.setText(label)

            val bgRes: Int
            // Length is taken from the original text, so "7" gets the fixed 18dp oval while "12"
            // or "1000" (shown as "...") wrap in the rectangle; layoutParams must already be
            // assigned.
            if (len < 2) {
                layoutParams.width = dipToPixel(context, 18f)
                bgRes = R.drawable.fin_applet_shape_badge_oval
            } else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                bgRes = R.drawable.fin_applet_shape_badge_rectangle
            }

            setBackgroundResource(bgRes)
            requestLayout()
        }
    }
}
