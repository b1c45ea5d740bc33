/*
 * Answers the getFinstoreConfig event by reading the store app JSON string from the hosting
 * FinAppHomeActivity's applet container and returning it, parsed as a JSONObject, through the
 * callback, or reporting failure.
 */
package com.syvonix.lib.applet.api.finstore

import android.app.Activity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class FinstoreConfigModule(mActivity: Activity) : BaseApi(mActivity) {

    companion object {
        private const val API_GET_FINSTORE_CONFIG = "getFinstoreConfig"
    }

    private val activity: Activity = mActivity

    override fun apis(): Array<String> {
        return arrayOf(API_GET_FINSTORE_CONFIG)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_GET_FINSTORE_CONFIG -> {
                sendFinstoreConfig(callback)
            }
        }
    }

    // do get Finstore config
    private fun sendFinstoreConfig(callback: ICallback) {
        try {
            // The cast throws ClassCastException if the module was built with any other Activity,
            // and the catch below turns that into onFail.
            val configStr = (activity as FinAppHomeActivity).finAppletContainer.storeAppJson
            if (configStr.isEmpty()) {
                callback.onFail()
            } else {
                // A non-empty string that is not a JSON object makes this constructor throw
                // JSONException, which also ends in onFail.
                val configJson = JSONObject(configStr)
                callback.onSuccess(configJson)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

}
