/*
 * Exposes applet-process operations by looking up the current FinAppHomeActivity through
 * FinAppProcessClient on every call. Identity queries read the activity's applet container, and
 * WebView queries ask the activity for a JSON string and pick one field. Custom events go out as a
 * broadcast, and main-process calls go through the container with their results mapped onto
 * FinCallback. With no activity, getters return null, event sending and main-process calls do
 * nothing, and WebView queries report error 0, "no applet".
 */
package com.syvonix.lib.applet.api.impl

import android.content.Intent
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.IApiCallback.ApiCallbackStub
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.google.gson.JsonObject

class ProcessApiManager : IAppletProcessApiManager {
    override fun getCurrentAppletId(): String? {
        return homeActivity?.finAppletContainer?.appId
    }

    override fun getAppletInfo(): FinAppInfo? {
        return homeActivity?.finAppletContainer?.mFinAppInfo
    }

    /**
     * The broadcast carries event "onCustomEvent" with params passed through unchanged, and the
     * permission from broadcastPermission limits which receivers get it.
     */
    override fun sendCustomEvent(params: String) {
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
        intent.putExtra("event", "onCustomEvent")
        intent.putExtra("params", params)
        val activity = homeActivity
        if (activity != null) {
            activity.sendBroadcast(
                intent,
                broadcastPermission(activity)
            )
        }
    }

    override fun getCurrentWebViewURL(callback: FinCallback<String?>) {
        val activity = homeActivity
        activity?.getCurrentWebViewURL(object : android.webkit.ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                val json = gSon.fromJson(value, JsonObject::class.java)
                // A missing or non-primitive "url" yields null, which is still reported as
                // success; for example {"url":{}} gives onSuccess(null).
                val url = json.get("url")?.takeIf { it.isJsonPrimitive }?.asString
                callback.onSuccess(url)
            }
        }) ?: callback.onError(0, "no applet")
    }

    override fun getCurrentWebViewUserAgent(callback: FinCallback<String>) {
        var activity = homeActivity
        // Uses the same activity query as the URL lookup and reads the "userAgent" field from its
        // JSON instead.
        activity?.getCurrentWebViewURL(object : android.webkit.ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                val json = gSon.fromJson(value, JsonObject::class.java)
                val userAgent = json.get("userAgent")?.takeIf { it.isJsonPrimitive }?.asString
                callback.onSuccess(userAgent)
            }
        }) ?: callback.onError(0, "no applet")
    }

    override fun callInMainProcess(name: String, params: String?, callback: FinCallback<String?>?) {
        homeActivity?.finAppletContainer?.callInMainProcess(name, params,
            object: ApiCallbackStub() {
                override fun onResult(result: String?) {
                    callback?.onSuccess(result)
                }

                // The incoming code and message are discarded, so every error reaches the caller
                // as (0, "failure") and a cancellation as (-1, "cancel").
                override fun onError(code: Int, message: String?) {
                    callback?.onError(0, "failure")
                }

                override fun onCancel() {
                    callback?.onError(-1, "cancel")
                }
            })
    }

    override fun setMainProcessCallHandler(mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler) {
        // Stored globally on FinAppProcessClient, replacing any handler set before.
        FinAppProcessClient.mainProcessCallHandler = mainProcessCallHandler
    }

    /**
     * Read on every access; appletProcessActivity must be null or a FinAppHomeActivity, otherwise
     * the cast throws.
     */
    private val homeActivity: FinAppHomeActivity?
        get() = FinAppProcessClient.appletProcessActivity as FinAppHomeActivity?
}
