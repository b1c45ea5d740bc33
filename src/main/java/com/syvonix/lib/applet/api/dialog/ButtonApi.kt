/*
 * Handles the single bridge event fired by buttons that have an open type, choosing the action by
 * the method field of the params. Phone number, avatar, launch-app, feedback and contact requests
 * run inside apiListener.invokeAidlServerApi, whose block receives a server-side handle. Share
 * instead runs the forward menu action locally. Results that come back through createCallback are
 * posted to the main handler before the page callback sees them.
 */
package com.syvonix.lib.applet.api.dialog

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IApiCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.utils.MainHandler
import org.json.JSONObject

class ButtonApi(context: Context, private val apiListener: ApiListener) : BaseApi(context) {

    companion object {
        private const val API_BUTTON_OPEN_TYPE_EVENT = "buttonOpenTypeEvent"

        private const val METHOD_GET_PHONE_NUMBER = "getPhoneNumber"
        private const val METHOD_CHOOSE_AVATAR = "chooseAvatar"
        private const val METHOD_LAUNCH_APP = "launchApp"
        private const val METHOD_FEEDBACK = "feedback"
        private const val METHOD_SHARE = "share"
        private const val METHOD_CONTACT = "contact"
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        FinAppTrace.d("ButtonModule", "invoke event=$event param=$param")
        if (event != null) {
            val method = param?.optString("method")
            if (param == null || method == null) {
                return
            }
            // A method that matches no branch below leaves the callback uncalled.
            when (method) {
                METHOD_GET_PHONE_NUMBER -> apiListener.invokeAidlServerApi(method) {
                    it.getPhoneNumber(createCallback(method, callback))
                }
                METHOD_CHOOSE_AVATAR -> apiListener.invokeAidlServerApi(method) {
                    it.chooseAvatar(createCallback(method, callback))
                }
                METHOD_LAUNCH_APP -> {
                    // appParameter stays null when params has no such object. The boolean returned
                    // by launchApp picks between success with an empty object and failure.
                    val appParameter = param.optJSONObject("params")?.optString("appParameter")
                    apiListener.invokeAidlServerApi(method) {
                        if (it.launchApp(appParameter)) {
                            callback?.onSuccess(JSONObject())
                        } else {
                            callback?.onFail()
                        }
                    }
                }
                METHOD_FEEDBACK -> {
                    apiListener.invokeAidlServerApi(method) {
                        val activity = context as FinAppHomeActivity
                        // The feedback page gathers its params and forwards them to the server
                        // handle. No page callback is invoked on this path.
                        MoreMenuHelper.goToFeedbackPage(activity) { params ->
                            it.feedback(params)
                        }
                    }
                }
                METHOD_SHARE -> {
                    val activity = context as FinAppHomeActivity
                    // Share also answers no callback. The forward action is tagged as coming from
                    // a button.
                    MoreMenuHelper.invokeForwardMenuAction(activity, from = "button")
                }
                METHOD_CONTACT -> {
                    // A missing params object is replaced by a fresh one, so the defaults below
                    // can be filled in before sending.
                    val contactParams = param.optJSONObject("params") ?: JSONObject()
                    val activity = context as FinAppHomeActivity
                    val appInfo = activity.mFinAppInfo
                    // An absent or empty title falls back to the applet's title from mFinAppInfo.
                    if (contactParams.optString("sendMessageTitle").isNullOrEmpty()) {
                        contactParams.put("sendMessageTitle", appInfo.appTitle)
                    }
                    if (contactParams.optString("sendMessagePath").isNullOrEmpty()) {
                        val pagePath = activity.currentPage?.pagePath
                        val path = if (pagePath != null) {
                            // Cuts at the last dot, so pages/index/index.html becomes
                            // pages/index/index. A path with no dot is kept whole, and a missing
                            // current page gives an empty path.
                            val index = pagePath.lastIndexOf('.').let { if (it < 0) pagePath.length else it }
                            pagePath.substring(0, index)
                        } else {
                            ""
                        }
                        contactParams.put("sendMessagePath", path)
                    }
                    apiListener.invokeAidlServerApi(method) {
                        // The filled-in params are sent as a JSON string, and the true or false
                        // result picks success or failure.
                        if (it.isAppInstalled(contactParams.toString())) {
                            callback?.onSuccess(JSONObject())
                        } else {
                            callback?.onFail()
                        }
                    }
                }
            }
        }
    }

    override fun apis() = arrayOf(API_BUTTON_OPEN_TYPE_EVENT)

    /**
     * Wraps the page callback in a stub that the server side can call. Every outcome is posted to
     * the main handler, so the page callback runs on that thread whichever thread delivers the
     * result.
     */
    private fun createCallback(method: String, callback: ICallback?): IApiCallback = object : IApiCallback.ApiCallbackStub() {
        override fun onResult(result: String?) {
            MainHandler.getHandler().post {
                if (result == null) {
                    callback?.onFail()
                } else {
                    callback?.let {
                        // The result string is parsed as a JSON object and nested under data. The
                        // JSONObject constructor throws if the text is not a valid object.
                        val data = JSONObject().put("data", JSONObject(result))
                        FinAppTrace.d("ButtonModule",
                                "$method result=$data thread=${Thread.currentThread().name}")
                        it.onSuccess(data)
                    }
                }
            }
        }

        override fun onCancel() {
            MainHandler.getHandler().post {
                callback?.onCancel()
            }
        }

        // Both code and message are dropped, so the page only learns that the call failed.
        override fun onError(code: Int, message: String?) {
            MainHandler.getHandler().post {
                callback?.onFail()
            }
        }
    }
}
