/*
 * Handles taps on page buttons that map to host actions, dispatching on the "method" field of
 * param rather than on the event name. contact, launchApp, feedback and chooseAvatar run inside
 * apiListener.requestHostApi, whose block supplies those calls. getPhoneNumber first asks for the
 * phone-number scope and only then does the same. share goes straight to the more-menu forward
 * action.
 */
package com.syvonix.lib.applet.api.dialog

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.callbackDelegate
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import org.json.JSONObject

/**
 * 页面按钮类
 */
class ButtonModule(context: Context, val apiListener: ApiListener) : BaseApi(context) {

    override fun apis(): Array<String> = arrayOf("buttonOpenTypeEvent")

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback) {
        FinAppTrace.d("ButtonModule", "invoke event=$event param=$param")
        // A null event or param ends the call without touching the callback.
        event ?: return
        param ?: return
        val method = param.optString("method") ?: return
        when (method) {
            "contact" -> {
                val callParams = param.optJSONObject("params") ?: JSONObject()
                val homeActivity = context as FinAppHomeActivity
                val finAppInfo = homeActivity.mFinAppInfo
                // A missing or empty title or path is filled from the applet title and the current
                // page, and values the page supplied are left unchanged.
                if (callParams.optString("sendMessageTitle").isNullOrEmpty()) {
                    callParams.put("sendMessageTitle", finAppInfo.appTitle)
                }
                if (callParams.optString("sendMessagePath").isNullOrEmpty()) {
                    // Cuts at the last dot, so "pages/home/index.html" becomes "pages/home/index".
                    // A path without a dot is kept whole, and when there is no current page the
                    // result is "".
                    val sendMessagePath = (homeActivity.currentPage?.pagePath ?: "").let {
                        var index = it.lastIndexOf('.')
                        if (index < 0)
                            index = it.length
                        it.substring(0, index)
                    }
                    callParams.put("sendMessagePath", sendMessagePath)
                }
                apiListener.requestHostApi(method) {
                    if (contact(callParams.toString())) {
                        callback.onSuccess(JSONObject())
                    } else {
                        callback.onFail()
                    }
                }
            }
            "getPhoneNumber" -> {
                // The host action runs only after the scope request answers allow. A refusal
                // reports an auth denial for this event.
                AppletScopeManager(context, AppletHolder.getAppId() ?: "").requestScope(
                    AppletScopeBean.getBean(context, "scope.getPhoneNumber")!!,
                    object : AppletScopeRequestCallback {
                        override fun allow(allow: Boolean) {
                            if (allow) {
                                apiListener.requestHostApi(method) {
                                    getPhoneNumber(callbackDelegate(callback))
                                }
                            } else {
                                authDeny(callback, event)
                            }
                        }
                    }
                )
            }
            "launchApp" -> {
                // appParameter is null when "params" is absent, and it is passed to launchApp as
                // it is.
                val appParameter =
                    param.optJSONObject("params")?.optString("appParameter")
                apiListener.requestHostApi(method) {
                    if (launchApp(appParameter)) {
                        callback.onSuccess(JSONObject())
                    } else {
                        callback.onFail()
                    }
                }
            }
            "feedback" -> {
                apiListener.requestHostApi(method) {
                    // The feedback page gets the block receiver's feedback function as its
                    // handler. context is taken explicitly from ButtonModule because this inside
                    // the block is the receiver.
                    MoreMenuHelper.goToFeedbackPage(this@ButtonModule.context as FinAppHomeActivity, this::feedback)
                }
            }
            "chooseAvatar" -> apiListener.requestHostApi(method) {
                chooseAvatar(callbackDelegate(callback))
            }
            "share" -> {
                // share skips requestHostApi and, like feedback, does not call the callback here.
                MoreMenuHelper.invokeForwardMenuAction(context as FinAppHomeActivity, from = "button")
            }
            else -> return
        }

    }
}
