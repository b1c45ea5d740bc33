/*
 * Lets a page turn a leave-page confirmation message on or off by webview id. invoke reads the id
 * and message, and setAlertBeforeUnload applies them to the matching page view through the home
 * activity's container. The flag it returns picks onSuccess or onFail.
 */
package com.syvonix.lib.applet.api.dialog

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.DensityUtils
import org.json.JSONObject

class AlertModule(context: Context) : BaseApi(context) {

    /**
     * Requires the context to be a FinAppHomeActivity, since the cast throws otherwise.
     */
    private fun setAlertBeforeUnload(webviewId: Int, enable: Boolean, message: String): Boolean {
        // Only becomes true when the container runs the block for the page
        var result = false

        (context as FinAppHomeActivity).finAppletContainer.withAppletPageView(webviewId) {
            // Enabling stores the message on the page view, and disabling clears it.
            if (enable) {
                it.setDialogMessage(message)
            } else {
                it.clearDialogMessage()
            }

            result = true
        }

        return result
    }

    override fun apis(): Array<String> =
        arrayOf("enableAlertBeforeUnload", "disableAlertBeforeUnload")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("AlertModule", "invoke event=$event param=$param")
        when (event) {
            "enableAlertBeforeUnload" -> {
                val webviewId = DensityUtils.convert(param.optInt("webviewId"))
                val message = param.optString("message") ?: ""
                // A false result means the container did not run the block for this id, so the
                // caller gets onFail.
                if (setAlertBeforeUnload(webviewId, true, message)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
            "disableAlertBeforeUnload" -> {
                val webviewId = DensityUtils.convert(param.optInt("webviewId"))
                // The empty message is never used, because the disable branch only clears.
                if (setAlertBeforeUnload(webviewId, false, "")) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }
}
