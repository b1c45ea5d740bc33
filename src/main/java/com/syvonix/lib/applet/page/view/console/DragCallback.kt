/*
 * Lets a ViewDragHelper move only the console button inside VConsoleLayout. It clamps the button
 * to the parent with a small overshoot and stores each new position in the button's layout params.
 */
package com.syvonix.lib.applet.page.view.console

import android.support.v4.widget.ViewDragHelper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

class DragCallback(private val parent: VConsoleLayout) : ViewDragHelper.Callback() {

    override fun tryCaptureView(child: View, pointerId: Int): Boolean {
        return child == parent.vConsoleBtn
    }

    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
        val min = -parent.dragMargin
        val max = parent.width - child.width + parent.dragMargin
        return left.coerceAtMost(max).coerceAtLeast(min)
    }

    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
        val max = parent.height - child.height - parent.bottomMargin
        // The top limit moves down by keyboardHeight, and the bottom limit keeps bottomMargin
        // clear of the parent's bottom edge.
        val min = -parent.dragMargin + parent.keyboardHeight
        return top.coerceAtMost(max).coerceAtLeast(min)
    }

    /**
     * ViewDragHelper needs non-zero drag ranges to capture a drag that starts on a clickable
     * child.
     */
    override fun getViewHorizontalDragRange(child: View): Int {
        return 1
    }

    override fun getViewVerticalDragRange(child: View): Int {
        return 1
    }

    override fun onViewPositionChanged(view: View, left: Int, top: Int, dx: Int, dy: Int) {
        if (view == parent.vConsoleBtn) {
            (parent.vConsoleBtn.layoutParams as FrameLayout.LayoutParams).apply {
                gravity = Gravity.BOTTOM
                leftMargin = parent.vConsoleBtn.left
                bottomMargin = parent.height - parent.vConsoleBtn.bottom
            }
        }
    }
}
