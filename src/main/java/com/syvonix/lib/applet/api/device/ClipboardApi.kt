package com.syvonix.lib.applet.api.device

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * The system clipboard: setClipboardData puts param "data" there as plain text, and
 * getClipboardData answers {"data": <the clipboard's text>}, "" when it holds none.
 */
class ClipboardApi(context: Context) : BaseApi(context) {

    private val clipboardManager by lazy {
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    private fun setClipboardData(param: JSONObject, callback: ICallback) {
        if (!param.has("data")) {
            callback.onFail()
            return
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("data", param.optString("data")))
        callback.onSuccess(null)
    }

    private fun getClipboardData(callback: ICallback) {
        val clip = clipboardManager.primaryClip
        val data = if (clip != null && clip.itemCount > 0) {
            clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
        } else {
            ""
        }
        callback.onSuccess(JSONObject().put("data", data))
    }

    override fun apis(): Array<String> = arrayOf(
            "setClipboardData",
            "getClipboardData"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setClipboardData" -> setClipboardData(param, callback)
            "getClipboardData" -> getClipboardData(callback)
        }
    }
}
