/*
 * Inflates an error layout with a title text and one button, and passes button clicks to the
 * assigned callback; while no callback is set, clicks do nothing.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

class ErrorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var callback: ErrorViewCallback? = null

    init {
        inflate(context, R.layout.fin_applet_error_view, this)
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            callback?.onNextClick()
        }
    }

    /**
     * Looks the title view up on every call instead of keeping a reference.
     */
    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tvTitle).text = title
    }
    interface ErrorViewCallback {
        //下一步
        fun onNextClick()
    }
}
