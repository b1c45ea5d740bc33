/*
 * Inflates an error layout into this frame and forwards taps on its next button to whatever
 * listener is in callback; setTitle rewrites the title text.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.uniplugins_mopsdk.R

class ErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var callback: NextClickListener? = null

    init {
        inflate(context, R.layout.fin_applet_error_view, this)
        // The listener is read at click time, so a callback assigned after construction still
        // takes effect; with none set, taps do nothing.
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            callback?.onNextClick()
        }
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tvTitle).text = title
    }

    interface NextClickListener {

        fun onNextClick()

    }

}
