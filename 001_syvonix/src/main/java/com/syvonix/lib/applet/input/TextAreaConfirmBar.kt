/*
 * A bottom bar view inflated from a layout whose complete button fires the callback and then hides
 * the soft keyboard. Each updateBottomMargin call re-picks a light or dark background and moves
 * the bar by setting its bottom margin.
 */
package com.syvonix.lib.applet.input

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.pagecore.components.keyboard.InputComponent
import com.syvonix.lib.applet.utils.hideKeyboard
import com.syvonix.lib.applet.utils.currentAppearance

internal class TextAreaConfirmBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs), InputComponent {

    var callback: ConfirmCallback? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_text_area_confirm_bar, this)
        // The callback runs before the keyboard is hidden, so the page receives the confirm while
        // the input is still open.
        findViewById<TextView>(R.id.tvComplete).setOnClickListener {
            callback?.onConfirm()
            hideKeyboard(context)
        }
    }

    interface ConfirmCallback {
        fun onConfirm()
    }

    /**
     * The view must already be in a FrameLayout with FrameLayout.LayoutParams, as
     * ConfirmBarPresenter's init arranges; the cast below depends on it.
     */
    override fun updateBottomMargin(bottomMargin: Int) {
        val uiConfig: FinAppConfig.UIConfig? = AppletHolder.getFinAppConfig().uiConfig
        val isDarkMode = TextUtils.equals(context.currentAppearance, "dark")

        // The dark background is used only when uiConfig exists, auto-adapt is enabled and the
        // current appearance equals "dark"; any other case gets the light one.
        if (uiConfig != null && uiConfig.isAutoAdaptDarkMode && isDarkMode) {
            findViewById<FrameLayout>(R.id.flRoot).setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_dark)
        } else {
            findViewById<FrameLayout>(R.id.flRoot).setBackgroundResource(R.drawable.fin_applet_selector_text_area_confirm_bar_light)
        }

        (layoutParams as LayoutParams).bottomMargin = bottomMargin
        requestLayout()
    }

    override fun reset() {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dropping the callback on detach releases the page callback; if the bar is attached
        // again, its button does nothing until a new callback is set.
        callback = null
    }
}
