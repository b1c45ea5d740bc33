/*
 * Hosts the toolbar views and hides the soft keyboard when a touch on its own area moves
 * vertically by more than 10 pixels from where it went down. It returns true for every event, so
 * its touches never fall through to views beneath.
 */
package com.syvonix.lib.applet.keyboard.accessory

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.utils.hideKeyboard

internal class KeyboardAccessoryLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

  private var startY: Float? = null

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent?): Boolean {
    event ?: return true
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        startY = event.y
      }
      MotionEvent.ACTION_MOVE,
      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_CANCEL -> {
        val start = startY
        // event.y is in pixels relative to this view, so the 10 is not scaled for screen density.
        if (start != null && Math.abs(event.y - start) > 10) {
          hideKeyboard(context)
        }
      }
    }
    return true
  }
}
