/*
 * Serves page requests to hide or show the soft keyboard, read the current text selection, and
 * push input parameters to one page's core. Each request is routed by the event name and answered
 * through the ICallback. updateInput answers from inside the block that the container runs for the
 * given webview id.
 */
package com.syvonix.lib.applet.api.dialog

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.pagecore.KeyboardAdjuster
import com.syvonix.lib.applet.utils.hideKeyboard
import org.json.JSONObject

internal class KeyboardApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    companion object {
        private const val API_HIDE_KEYBOARD = "hideKeyboard"
        private const val API_SHOW_KEYBOARD = "showKeyboard"
        private const val API_GET_SELECTED_TEXT_RANGE = "getSelectedTextRange"
        private const val API_UPDATE_INPUT = "updateInput"
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("KeyboardModule", "invoke event=$event params=$param")
        when (event) {
            API_HIDE_KEYBOARD -> hideKeyboard(callback)
            API_SHOW_KEYBOARD -> showKeyboard(callback)
            API_GET_SELECTED_TEXT_RANGE -> getSelectedTextRange(callback)
            API_UPDATE_INPUT -> {
                // getInt throws a JSONException when webviewId is missing or not numeric.
                val webViewId = param.getInt("webviewId")
                activity.finAppletContainer.withAppletPageView(webViewId, { page ->
                    page.currentPageCore.sendInputParams(param.toString())
                    callback.onSuccess(apiOk(event))
                })
            }
        }
    }

    override fun apis() = arrayOf(
        API_HIDE_KEYBOARD,
        API_GET_SELECTED_TEXT_RANGE,
        API_UPDATE_INPUT,
        API_SHOW_KEYBOARD
    )

    private fun hideKeyboard(callback: ICallback) {
        hideKeyboard(activity)
        // Success with null data is reported right after the hide request, without checking
        // whether a keyboard was showing.
        callback.onSuccess(null)
    }

    private fun getSelectedTextRange(callback: ICallback) {
        // The range is a pair of start and end offsets. A null current page or a null range
        // reports failure.
        val range = activity.currentPage?.selectedTextRange
        if (range == null) {
            callback.onFail()
        } else {
            callback.onSuccess(JSONObject()
                .put("start", range.first)
                .put("end", range.second))
        }
    }

    private fun showKeyboard(callback: ICallback) {
        // The safe cast means a context that is not the home activity fails instead of throwing.
        val activity = context as? FinAppHomeActivity
        if (activity == null) {
            callback.onFail()
            return
        }
        val focused = activity.currentFocus
        // With a focused view, the input method is asked to show for that view. Otherwise
        // KeyboardAdjuster toggles the soft input.
        if (focused != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(focused, 0)
        } else {
            KeyboardAdjuster.toggleSoftInput(activity)
        }
        callback.onSuccess(null)
    }

}
