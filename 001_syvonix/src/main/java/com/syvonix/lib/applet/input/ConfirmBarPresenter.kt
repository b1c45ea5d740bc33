/*
 * Hosts a TextAreaConfirmBar pinned to the bottom of a FrameLayout and acts as the keyboard
 * controller for it. Construction adds the bar once and routes its confirm to the page.
 * setKeyboardHeight shows the layout and lifts the bar above the keyboard. dismiss hides the
 * layout, and getKeyboardHeight reports the bar's height only while it is visible.
 */
package com.syvonix.lib.applet.input

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.pagecore.PageCore

internal class ConfirmBarPresenter(
    pageCore: PageCore,
    private val layout: FrameLayout
) : KeyboardController {

    private val context by lazy {
        layout.context
    }

    private val confirmBar by lazy {
        TextAreaConfirmBar(context)
    }

    /**
     * Reading confirmBar here forces the lazy bar to be created now. BOTTOM gravity makes the
     * bottom margin set later place the bar just above the keyboard.
     */
    init {
        confirmBar.callback = PageConfirmCallback(pageCore)
        layout.addView(confirmBar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM
        })
    }

    /**
     * 设置键盘高度
     */
    override fun setKeyboardHeight(keyboardHeight: Int) {
        layout.visibility = View.VISIBLE
        confirmBar.updateBottomMargin(keyboardHeight)
    }

    /**
     * 隐藏确认栏
     */
    override fun dismiss() {
        layout.visibility = View.GONE
        confirmBar.reset()
    }

    /**
     * 获取view
     */
    override fun getConfirmBar(): TextAreaConfirmBar {
        return confirmBar
    }

    /**
     * 获取高度
     */
    override fun getKeyboardHeight(): Int {
        // Returns the bar's own height, not the keyboard's, and 0 while hidden, so callers that
        // add it get nothing extra.
        if (layout.visibility == View.VISIBLE) {
            return confirmBar.height
        }
        return 0
    }
}
