/*
 * Validates an applet's reportApmMonitor request and hands it to the event recorder, along with
 * the running app's identity and configured API server. The call fails with no message when param
 * is null or empty, when eventType or eventName is blank, or when the context is not a
 * FinAppHomeActivity. Otherwise it records the event and succeeds with a null result.
 */
package com.syvonix.lib.applet.api.misc

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.ui.ParamUtils
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getEventRecorder
import org.json.JSONObject

class ReportApmMonitorApi(activity: Activity) : BaseApi(activity) {

    companion object {
    }

    override fun apis(): Array<String> = arrayOf(
        "reportApmMonitor"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "reportApmMonitor" -> reportApmMonitor(param, callback)
        }
    }

    /**
     * Records one APM event and reports success or failure through the callback.
     */
    private fun reportApmMonitor(param: JSONObject, callback: ICallback) {
        if (ParamUtils.isNullOrEmpty(param)) {
            callback.onFail()
            return
        }
        val eventType = param.optString("eventType")
        if (eventType.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val eventName = param.optString("eventName")
        if (eventName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong gives 0 for a missing or unparsable value, so anything below 1, such as 0 or -5,
        // is replaced with the current time.
        var timestamp = param.optLong("timestamp")
        if (timestamp < 1) {
            timestamp = System.currentTimeMillis()
        }
        val payload = param.optJSONObject("payload")

        val activity = context as? FinAppHomeActivity ?: let {
            callback.onFail()
            return
        }

        val finAppInfo = activity.mFinAppInfo
        finAppInfo.run {
            // Null app fields become empty strings, and a missing payload becomes an empty string
            // rather than null.
            getEventRecorder().recordCustomEvent(appId ?: "", appVersion ?: "", sequence, isGrayVersion,
                frameworkVersion ?: "", groupId ?: "", activity.finAppletContainer.finStoreConfig.apiServer,
                eventType, eventName, timestamp, payload?.toString() ?: "")
        }
        callback.onSuccess(null)
    }
}
