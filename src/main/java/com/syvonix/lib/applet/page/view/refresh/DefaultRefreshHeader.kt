/*
 * Builds a white header in code, with a fixed-size spinner and a tip label, and implements
 * RefreshHeader so a RefreshLayout can drive it. The layout calls onReset or onPrepare, then
 * onScroll while the user drags, then onRefresh and onComplete, and the label text follows that
 * sequence. reachedThreshold records which side of the trigger point the drag was last on, so the
 * label changes only when that side changes.
 */
package com.syvonix.lib.applet.page.view.refresh

import android.content.Context
import android.support.annotation.AttrRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.ext.screen.pxToSp
import com.syvonix.uniplugins_mopsdk.R

/**
 * Default pull-to-refresh header: a spinner with a tip text beside it.
 */
internal class DefaultRefreshHeader @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), RefreshHeader {

    /**
     * Allows a drag of up to four times the header's measured height, so a 100 px header can be
     * pulled 400 px; height is 0 before layout.
     */
    override fun getMaxDragHeight(): Int {
        return height * 4
    }

    override fun getRefreshDelay(): Long {
        return 0
    }

    override fun getReboundDelay(): Long {
        return 0
    }

    override fun getViewHeight(): Int {
        return height
    }

    private val loadingView: ChrysanthemumView

    val textView: TextView

    /**
     * True while the drag percent is at or above 1; it stops onScroll from resetting the same text
     * on every scroll event.
     */
    private var reachedThreshold: Boolean = false

    init {

        //Main Background
        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white))

        //Outer FrameLayout
        val layout = FrameLayout(context)
        // addView with a width and height creates this frame's own LayoutParams, which is why the
        // cast below to FrameLayout's LayoutParams holds and gravity can be set.
        this@DefaultRefreshHeader.addView(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        val outerParams = layout.layoutParams as LayoutParams
        outerParams.gravity = Gravity.CENTER

        //Inner RelativeLayout
        val relativeLayout = RelativeLayout(context)
        val relativeLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        relativeLayoutParams.topMargin = dipToPixel(this, 32)
        relativeLayoutParams.bottomMargin = dipToPixel(this, 40)
        layout.addView(relativeLayout, relativeLayoutParams)

        //Inner ChrysanthemumView
        loadingView = ChrysanthemumView(context)
        // The spinner needs an id because the tip text is placed END_OF it.
        loadingView.id = R.id.refresh_header_chrysanthemum_view
        val loadingParams = RelativeLayout.LayoutParams(dipToPixel(this, 20),
                dipToPixel(this, 20))
        loadingParams.addRule(RelativeLayout.CENTER_VERTICAL)

        relativeLayout.addView(loadingView, loadingParams)

        //Inner TextView
        textView = TextView(context)
        textView.setTextSize(pxToSp(this, 36))
        textView.setText(R.string.fin_applet_pull_down_pulling_tip)
        textView.setTextColor(ContextCompat.getColor(context, R.color.color_888888))
        val tipParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        tipParams.addRule(RelativeLayout.CENTER_VERTICAL)
        tipParams.addRule(RelativeLayout.END_OF, loadingView.id)
        tipParams.leftMargin = dipToPixel(this, 7)
        relativeLayout.addView(textView, tipParams)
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
        loadingView.start()
        textView.setText(R.string.fin_applet_pull_down_refreshing_tip)
    }

    /**
     * Only stops the spinner; the label keeps the refreshing tip until onReset or onPrepare sets
     * it back.
     */
    override fun onComplete(refreshLayout: RefreshLayout, isSuccess: Boolean) {
        FinAppTrace.d("DefaultHeader", "onComplete")
        loadingView.stop()
    }

    override fun onScroll(refreshLayout: RefreshLayout, offset: Int, percent: Float, isRefreshing: Boolean) {

        FinAppTrace.d("DefaultHeader", "onScroll $offset $percent $isRefreshing $reachedThreshold")

        // Drags during a refresh leave the label alone. For example, percent going 0.8 then 1.05
        // switches to the will-refresh tip once, and dropping back to 0.9 restores the pulling
        // tip.
        if (!isRefreshing) {
            if (percent >= 1 && !reachedThreshold) {
                //Over the refresh threshold
                reachedThreshold = true
                textView.setText(R.string.fin_applet_pull_down_will_refresh_tip)
            } else if (percent < 1 && reachedThreshold) {
                //Back below the refresh threshold
                reachedThreshold = false
                textView.setText(R.string.fin_applet_pull_down_pulling_tip)
            }
        }
    }

}
