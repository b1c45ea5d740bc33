/*
 * Overlays a draggable "vConsole" button on the page, with an optional full-size transparent web
 * view underneath it. Touches go to a ViewDragHelper driven by DragCallback, which reads the
 * margins and keyboardHeight kept here. setKeyboardHeight and resetPosition move the button by
 * rewriting its layout params.
 */
package com.syvonix.lib.applet.page.view.console

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.support.v4.widget.ViewDragHelper
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ext.screen.dipToPixel as dipToPx
import com.syvonix.lib.applet.page.view.webview.FinWebView

class VConsoleLayout(context: Context) : FrameLayout(context) {

    val vConsoleBtn: TextView
    var vConsoleWebView: FinWebView? = null
    /**
     * This is the gap between the button and the bottom edge, used for both the initial and the
     * reset position.
     */
    internal val bottomMargin = dipToPx(this, 10)
    internal val dragMargin = dipToPx(this, 10.5f)
    private val dragHelper: ViewDragHelper
    /**
     * This is set only through setKeyboardHeight, and DragCallback adds it to the top drag limit.
     */
    internal var keyboardHeight = 0
        private set

    init {
        vConsoleBtn = TextView(context).apply {
            setBackgroundResource(R.drawable.fin_applet_btn_console)
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            setTextColor(Color.WHITE)
            text = "vConsole"
        }
        dragHelper = ViewDragHelper.create(this, DragCallback(this))
        addView(vConsoleBtn, LayoutParams(dipToPx(this, 106), dipToPx(this, 48)).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            bottomMargin = this@VConsoleLayout.bottomMargin
        })
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        dragHelper.processTouchEvent(event)
        return false
    }

    fun createVConsoleWebView(): FinWebView {
        vConsoleWebView = FinWebView(context).apply {
            visibility = View.GONE
            // 透明背景
            setBackgroundColor(Color.TRANSPARENT)
        }
        // Index 0 puts the web view beneath the button, so the button stays drawn on top.
        addView(vConsoleWebView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return vConsoleWebView!!
    }

    fun setKeyboardHeight(keyboardHeight: Int, adjustBottom: Boolean) {
        this.keyboardHeight = keyboardHeight
        if (adjustBottom) {
            // The work is posted so the heights are measured first; a height of 0 means layout has
            // not run, and nothing changes.
            post {
                val parentHeight = height
                if (parentHeight == 0) return@post
                val params = vConsoleBtn.layoutParams as LayoutParams
                // This is the largest bottom margin that keeps the button above the keyboard. For
                // example, height 2000, keyboard 800, button 144 and dragMargin 31 give 1087, so a
                // margin of 1500 drops to 1087. The margin is only ever lowered, and never below
                // bottomMargin.
                val i = (parentHeight - keyboardHeight - vConsoleBtn.height + dragMargin)
                if (params.bottomMargin > i) {
                    params.bottomMargin = i.coerceAtLeast(bottomMargin)
                    vConsoleBtn.layoutParams = params
                }
            }
        }
    }

    /**
     * Restores the initial bottom-end placement, undoing any offset from dragging or from a
     * keyboard adjustment.
     */
    fun resetPosition() {
        (vConsoleBtn.layoutParams as LayoutParams).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            bottomMargin = this@VConsoleLayout.bottomMargin
            vConsoleBtn.layoutParams = this
        }
    }
}
