/*
 * A bottom-gravity toolbar for one input, sized from its params' style and positioned by the
 * bottom margin passed to show. Its height is applied on attach, and again only when update brings
 * a different non-null style. It must be built with the params constructor, because
 * onAttachedToWindow reads the lateinit params.
 */
package com.syvonix.lib.applet.keyboard.accessory

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.pagecore.components.keyboard.InputComponent
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.model.KeyboardAccessoryStyle
import com.syvonix.lib.applet.ext.screen.dipToPixel as dipToPx
import com.syvonix.lib.applet.ext.screen.orZero

@SuppressLint("ViewConstructor")
class KeyboardAccessoryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : FrameLayout(context, attrs), InputComponent {

  lateinit var params: KeyboardAccessoryParams

  constructor(context: Context, params: KeyboardAccessoryParams): this(context) {
    this.params = params
    tag = params.id
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    applyStyle(params.style)
  }

  private fun applyStyle(style: KeyboardAccessoryStyle?) {
    // The cast needs FrameLayout.LayoutParams from the parent, which the manager's addView
    // supplies.
    val params = layoutParams as FrameLayout.LayoutParams
    params.width = LayoutParams.MATCH_PARENT
    // 高度最多 200
    params.height = context.dipToPx(style?.height.orZero().coerceAtMost(200f))
    requestLayout()
  }

  fun show(bottomMargin: Int) {
    visibility = View.VISIBLE
    val param = layoutParams as FrameLayout.LayoutParams
    param.bottomMargin = bottomMargin
    requestLayout()
  }

  fun hide() {
    visibility = View.GONE
  }

  fun update(keyboardAccessoryParams: KeyboardAccessoryParams) {
    FinAppTrace.d(TAG, "update\r\nkeyboardAccessoryParams : $keyboardAccessoryParams\r\nparams: $keyboardAccessoryParams")
    // Equal params end here with no layout change.
    if (keyboardAccessoryParams == params) return

    val style = params.style
    val newStyle = keyboardAccessoryParams.style
    // A null or unchanged style keeps the old params, so other changed fields are not stored.
    if (newStyle != null && newStyle != style) {
      params = keyboardAccessoryParams
      applyStyle(newStyle)
    }
  }

  companion object {
    internal const val TAG = "KeyboardAccessory"
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent?): Boolean {
    // Consuming every touch keeps drags that start on a toolbar from reaching the parent layout's
    // keyboard-hiding handler.
    return true
  }

}
