/*
 * Serves system information in two ways from one SystemInfoHelper. getSystemInfo replies
 * asynchronously through invoke and a callback. getSystemInfoSync returns a JSON string through
 * invokeSync.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

internal class SystemInfoApi2(activity: FinAppHomeActivity) : SyncApi(activity) {

    private val systemInfoProvider = SystemInfoHelper(activity)

    override fun apis(): Array<String> {
        return arrayOf(
            "getSystemInfo",
            "getSystemInfoSync"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSystemInfo" -> getSystemInfo(callback)
        }
    }

    override fun invokeSync(event: String, param: JSONObject): String? {
        return when (event) {
            "getSystemInfoSync" -> getSystemInfoSync()
            else -> null
        }
    }

    private fun getSystemInfo(callback: ICallback) {
        val res = systemInfoProvider.getSystemInfo()
        if (res == null) {
            // A null result is reported as a cancel, not a failure.
            callback.onCancel()
            return
        }
        callback.onSuccess(res)
    }

    private fun getSystemInfoSync(): String? {
        return try {
            val res = systemInfoProvider.getSystemInfo()
            // Only the sync path adds an errMsg field to the result.
            res?.put("errMsg", "getSystemInfoSync:ok")
            res.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }


}
