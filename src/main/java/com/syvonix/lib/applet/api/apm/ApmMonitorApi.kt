/*
 * Checks a reportApmMonitor request from the applet and forwards it, with the running applet's
 * identity and store config, to a remote recordApmMonitorEvent call. invoke hands the parameters
 * to reportEvent, which validates them, fills in a default timestamp and wraps everything in a
 * ReportTask for FinAppDataSource.runIfRelease. The task reports success or failure through the
 * caller's callback.
 */
package com.syvonix.lib.applet.api.apm

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.ext.screen.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class ApmMonitorApi(activity: Activity) : BaseApi(activity) {
    companion object {
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "reportApmMonitor"
        )
    }

    /**
     * Only reportApmMonitor is matched; any other event name falls through without the callback
     * being called.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "reportApmMonitor" -> {
                reportEvent(param, callback)
            }
        }
    }

    private fun reportEvent(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        // optString yields an empty string for a missing key, so the blank check rejects an absent
        // eventType as well as one made of spaces.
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
        // optLong gives 0 when the key is missing or not a number, so any value below 1, such as 0
        // or -5, becomes the current epoch milliseconds.
        var timestamp = param.optLong("timestamp")
        if (timestamp < 1L) {
            timestamp = System.currentTimeMillis()
        }
        val payload = param.optJSONObject("payload")
        // Reporting needs the applet host activity for its app info and AIDL access, so any other
        // context fails the call.
        val activity = context as? FinAppHomeActivity
        if (activity != null) {
            val task = ReportTask(activity, eventType, eventName, timestamp, payload, callback)
            FinAppDataSource.runIfRelease(task)
        } else {
            callback.onFail()
        }
    }

    // Hands the event over to the AIDL server, which records it.
    private class ReportTask(
        private val activity: FinAppHomeActivity,
        private val eventType: String,
        private val eventName: String,
        private val timestamp: Long,
        private val payload: JSONObject?,
        private val callback: ICallback
    ) : () -> Unit {
        override fun invoke() {
            activity.invokeAidlServerApi("recordApmMonitorEvent") {
                try {
                    // App identity and the store's apiServer are read when the task runs, not when
                    // it was created.
                    val finAppInfo = activity.mFinAppInfo
                    val appId = finAppInfo.appId
                    val appVersion = finAppInfo.appVersion
                    val sequence = finAppInfo.sequence
                    val grayVersion = finAppInfo.isGrayVersion
                    val frameworkVersion = finAppInfo.frameworkVersion
                    val groupId = finAppInfo.groupId
                    val apiServer = activity.finAppletContainer.mAppConfig
                        .getFinStoreConfig().apiServer
                    val extra = payload?.toString()
                    it.recordApmMonitorEvent(
                        appId, appVersion, sequence, grayVersion,
                        frameworkVersion, groupId, apiServer, eventType, eventName, timestamp, extra
                    )
                    callback.onSuccess(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail()
                }
            }
        }
    }
}
