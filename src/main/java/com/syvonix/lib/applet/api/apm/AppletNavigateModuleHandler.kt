package com.syvonix.lib.applet.api.apm

import android.app.Activity
import android.content.Intent
import com.google.gson.Gson
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.misc.NavigateAction
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * Opens other applets from this one and returns to the one that opened it, through the host
 * process's AIDL server. The opened applet gets {"appId": <this applet>, "extraData": ...} as its
 * referrerInfo.
 */
class AppletNavigateModuleHandler(activity: Activity, private val apiListener: ApiListener) {

    val activity = activity as FinAppHomeActivity

    val gson: Gson by lazy { GsonProvider() }

    private fun referrerInfo(extraData: JSONObject?): String =
        JSONObject().put("appId", apiListener.getAppInfo().appId).put("extraData", extraData ?: JSONObject()).toString()

    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        val appId = param.optString("appId")
        if (appId.isBlank()) {
            callback.onFail(apiFail("navigateToMiniProgram", "appId is empty"))
            return
        }
        val path = param.optString("path")
        val startParams = FinAppInfo.StartParams(path, null, null, referrerInfo(param.optJSONObject("extraData")))
        apiListener.invokeAidlServerApi("navigateToMiniProgram") {
            NavigateAction(this, appId, startParams, path, callback).navigate(it)
        }
    }

    /**
     * Goes back to the applet whose appId this applet's referrerInfo names, handing it extraData,
     * and puts this applet's task in the background.
     */
    fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        val referrerAppId = apiListener.getAppInfo().startParams?.referrerInfo
            ?.takeIf { it.isJsonObject }?.asJsonObject?.get("appId")?.takeIf { it.isJsonPrimitive }?.asString
        if (referrerAppId.isNullOrBlank()) {
            callback.onFail(apiFail("navigateBackMiniProgram", "no applet to go back to"))
            return
        }
        val startParams = FinAppInfo.StartParams(null, null, null, referrerInfo(param.optJSONObject("extraData")))
        apiListener.invokeAidlServerApi("navigateBackMiniProgram") {
            NavigateAction(this, referrerAppId, startParams, "", callback).navigate(it)
            activity.runOnUiThread { activity.moveTaskToBack(true) }
        }
    }

    /**
     * Hands the applet named by appId, with its start params and the call's own params, to the
     * host, which starts it.
     */
    fun goToMiniProgram(param: JSONObject, callback: ICallback) {
        val appId = param.optString("appId")
        if (appId.isBlank()) {
            callback.onFail(apiFail("goToMiniProgram", "appId is empty"))
            return
        }
        val startParams = FinAppInfo.StartParams(param.optString("path"), null, null, referrerInfo(param.optJSONObject("extraData")))
        val function = StartModuleFunction(this, appId, startParams, param.toString(), callback)
        apiListener.invokeAidlServerApi("goToMiniProgram") { function(it) }
    }

    fun exitMiniProgram(callback: ICallback) {
        callback.onSuccess(null)
        activity.closeApplet()
    }

    /**
     * Nothing started here waits for an activity result.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
    }
}
