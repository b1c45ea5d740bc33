/*
 * Lets a page turn a leave-page confirmation message on or off for one page view. invoke reads the
 * webview id and the enable flag from the params. It then hands a BeforeUnloadHandler to the home
 * activity's container, which runs it against the matching AppletPageView. The handler either sets
 * the message taken from the same params or clears it.
 */
package com.syvonix.lib.applet.api.dialog

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.pagecore.AppletPageView
import org.json.JSONObject

internal class AlertApi(context: Context) : BaseApi(context) {
    companion object {
        private const val API_ALERT_BEFORE_UNLOAD = "alertBeforeUnload"
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        FinAppTrace.d("AlertModule", "invoke event=$event param=$param")
        when (event) {
            API_ALERT_BEFORE_UNLOAD -> {
                // optInt gives 0 when the webviewId key is absent, so a missing id targets page
                // view 0.
                val webViewId = param?.optInt("webviewId").orZero()
                val enable = param?.optBoolean("enable") == true
                // The cast throws ClassCastException if this API was built with any Context other
                // than FinAppHomeActivity.
                val activity = context as FinAppHomeActivity
                activity.finAppletContainer.withAppletPageView(webViewId, BeforeUnloadHandler(enable, param))
            }
        }
    }

    override fun apis() = arrayOf(API_ALERT_BEFORE_UNLOAD)

    /**
     * 配置页面离开管理器
     */
    private class BeforeUnloadHandler(
        private val enable: Boolean,
        private val param: JSONObject?
    ) : (AppletPageView) -> Unit {

        override fun invoke(page: AppletPageView) {
            handlePage(page)
        }

        private fun handlePage(page: AppletPageView) {
            if (enable) {
                // When enabled but the params carry no message key, optString yields an empty
                // string, so an empty message is set.
                val message = param?.optString("message").orEmpty()
                page.setDialogMessage(message)
            } else {
                page.clearDialogMessage()
            }
        }
    }
}
