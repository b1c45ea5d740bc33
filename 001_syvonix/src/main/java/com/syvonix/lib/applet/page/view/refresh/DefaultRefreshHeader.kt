/*
 * Builds a pull-to-refresh header in code: a white frame with a centred row holding a spinner and
 * a status text. The refresh layout drives it through the RefreshHeader callbacks. Reset and
 * prepare show the pulling tip, refresh starts the spinner and shows the refreshing tip, and
 * complete stops the spinner. Scroll updates swap between the pulling and release tips as the pull
 * percent crosses 1, and readyToRefresh records which tip is showing.
 */
package com.syvonix.lib.applet.page.view.refresh

import android.content.Context
import android.support.annotation.AttrRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.ui.dipToPx
import com.syvonix.lib.applet.ext.ui.pxToSp

class DefaultRefreshHeader @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), RefreshHeader {

    override val startDelay: Long
        get() = 0L
    override val endDelay: Long
        get() = 0L
    /**
     * Returns the measured view height, so the value is 0 until layout has run.
     */
    override val headerHeight: Int
        get() = height
    /**
     * Dragging may go to four times the header height, for example 480 px for a 120 px header.
     */
    override val maxDragHeight: Int
        get() = height * 4

    val chrysanthemumView: ChrysanthemumView
    val textView: TextView
    /**
     * True while the release tip is shown, so onScroll only sets text when the state actually
     * flips.
     */
    private var readyToRefresh = false

    init {
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        val container = FrameLayout(context).also {
            addView(it, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            (it.layoutParams as LayoutParams).gravity = Gravity.CENTER
        }
        val layout = RelativeLayout(context)
        container.addView(
            layout,
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                // These margins set the vertical space above and below the spinner and text row.
                it.topMargin = dipToPx(this, 32)
                it.bottomMargin = dipToPx(this, 40)
            }
        )
        chrysanthemumView = ChrysanthemumView(context).also {
            // The fixed id lets the text be placed after the spinner with END_OF.
            it.id = R.id.refresh_header_chrysanthemum_view
            layout.addView(
                it,
                RelativeLayout.LayoutParams(dipToPx(this, 20), dipToPx(this, 20)).apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            )
        }
        textView = TextView(context).also {
            it.textSize = pxToSp(this, 36)
            it.setText(R.string.fin_applet_pull_down_pulling_tip)
            it.setTextColor(ContextCompat.getColor(context, R.color.color_888888))
            layout.addView(
                it,
                RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.CENTER_VERTICAL)
                    addRule(RelativeLayout.END_OF, chrysanthemumView.id)
                    leftMargin = dipToPx(this@DefaultRefreshHeader, 7)
                }
            )
        }
    }

    override fun onReset(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onReset")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onPrepare(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onPrepare")
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        FinAppTrace.d("DefaultHeader", "onRefresh")
        chrysanthemumView.startAnimation()
        textView.setText(R.string.fin_applet_pull_down_refreshing_tip)
    }

    override fun onComplete(refreshLayout: RefreshLayout, success: Boolean) {
        FinAppTrace.d("DefaultHeader", "onComplete")
        // Only the spinner stops here; the text keeps the refreshing tip until onReset or
        // onPrepare sets it back.
        chrysanthemumView.stopAnimation()
    }

    override fun onScroll(
        refreshLayout: RefreshLayout, offset: Int, percent: Float, isDragging: Boolean
    ) {
        FinAppTrace.d("DefaultHeader", "onScroll $offset $percent $isDragging $readyToRefresh")
        // Text only changes on scroll events reported with isDragging false; percents of 0.8 then
        // 1.2 show the release tip once, and a later 0.9 switches back.
        if (!isDragging) {
            if (percent >= 1f && !readyToRefresh) {
                readyToRefresh = true
                textView.setText(R.string.fin_applet_pull_down_will_refresh_tip)
            } else if (percent < 1f && readyToRefresh) {
                readyToRefresh = false
                textView.setText(R.string.fin_applet_pull_down_pulling_tip)
            }
        }
    }
}
