package com.syvonix.lib.applet.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import com.syvonix.lib.applet.R

/**
 * The capsule on the navigation bar: a "more" and a "close" button with a divider between them,
 * drawn light or dark to suit the bar's color.
 */
class CapsuleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val buttonContainer: View
    private val moreButton: ImageButton
    private val closeButton: ImageButton
    private val buttonDivider: View

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_toolbar_button, this, true)
        buttonContainer = findViewById(R.id.rl_button_container)!!
        moreButton = findViewById(R.id.btn_more)!!
        closeButton = findViewById(R.id.btn_close)!!
        buttonDivider = findViewById(R.id.fl_button_divider)!!
    }

    fun getButtonContainer(): View? = buttonContainer

    /**
     * The divider shows only while both buttons do.
     */
    fun setButtonsVisible(showMore: Boolean, showClose: Boolean) {
        moreButton.visibility = if (showMore) View.VISIBLE else View.GONE
        closeButton.visibility = if (showClose) View.VISIBLE else View.GONE
        buttonDivider.visibility = if (showMore && showClose) View.VISIBLE else View.GONE
    }

    /**
     * "light" draws light buttons (for a dark bar); any other value draws dark ones.
     */
    fun setButtonStyle(type: String) {
        if ("light" == type) {
            moreButton.setImageResource(R.drawable.miniapps_more_light)
            closeButton.setImageResource(R.drawable.miniapps_close_light)
            buttonDivider.setBackgroundColor(0x80ffffff.toInt())
        } else {
            moreButton.setImageResource(R.drawable.miniapps_more_dark)
            closeButton.setImageResource(R.drawable.miniapps_close_dark)
            buttonDivider.setBackgroundColor(0x26000000)
        }
    }
}
