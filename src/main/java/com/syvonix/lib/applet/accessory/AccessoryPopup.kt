/*
 * Shows a keyboard accessory as a PopupWindow anchored to the bottom of an AccessoryContainer,
 * raised by an offset plus the navigation bar height when that bar is shown. Construction sizes
 * the popup from the params style and displays it at once. showAtInput moves it only for the
 * matching input id, hide dismisses it, and updateParams resizes and re-shows it when the style
 * changes. The last offset passed in is kept and reused on every re-show.
 */
package com.syvonix.lib.applet.accessory

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.PopupWindow

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.ext.screen.getNavigationBarHeightIfShown
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.model.KeyboardAccessoryParams

class AccessoryPopup @JvmOverloads constructor(
        private val context: Context,
        private val parent: AccessoryContainer,
        private var offsetY: Int,
        params: KeyboardAccessoryParams,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : PopupWindow(context, attrs, defStyleAttr) {

    var params: KeyboardAccessoryParams
        private set

    val contentView: FrameLayout by lazy {
        FrameLayout(context)
    }

    companion object {}

    init {
        this.params = params
        contentView.tag = this.params.id
        setContentView(contentView)

        val style = this.params.style

        width = dipToPixel(context, style?.width.orZero())
        // Height is capped at 200 dp before conversion while width is not, so a style height of
        // 300 yields 200 dp; a null style gives a size of 0 by 0.
        height = dipToPixel(context, style?.height.orZero().coerceAtMost(200f))
        showAtLocation(parent, Gravity.BOTTOM, 0, offsetY + parent.getNavigationBarHeightIfShown())
    }

    fun showAtInput(inputId: Long, offsetY: Int) {
        this.offsetY = offsetY
        if (this.params.inputId != inputId) {
            return
        }
        // PopupWindow.showAtLocation does nothing while the popup is already showing, so the popup
        // is dismissed first so that the new offset applies.
        if (isShowing) {
            dismiss()
        }
        showAtLocation(parent, Gravity.BOTTOM, 0, offsetY + parent.getNavigationBarHeightIfShown())
    }

    fun hide() {
        offsetY = 0
        dismiss()
    }

    fun updateParams(keyboardAccessoryParams: KeyboardAccessoryParams) {
        FinAppTrace.d(
            "KeyboardAccessory",
            "update\r\n" +
                    "keyboardAccessoryParams : $keyboardAccessoryParams\r\n" +
                    "params: $params"
        )

        if (keyboardAccessoryParams == this.params) {
            return
        }

        var shouldUpdateLayout = false

        val oldStyle = this.params.style
        val newStyle = keyboardAccessoryParams.style

        if (newStyle != oldStyle) {
            shouldUpdateLayout = true
            width = dipToPixel(context, newStyle?.width.orZero())
            height = dipToPixel(context, newStyle?.height.orZero().coerceAtMost(200f))
        }

        this.params = keyboardAccessoryParams

        // Changes other than style are only stored; the popup is left where and as it is.
        if (shouldUpdateLayout && isShowing) {
            dismiss()
            showAtLocation(parent, Gravity.BOTTOM, 0, offsetY + parent.getNavigationBarHeightIfShown())
        }
    }

}
