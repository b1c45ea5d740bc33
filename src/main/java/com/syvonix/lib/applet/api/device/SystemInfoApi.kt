/*
 * Exposes the SystemInfoHelper data in two ways: getSystemInfo answers asynchronously through the
 * callback, and getSystemInfoSync returns the same object as a string, with an errMsg of
 * getSystemInfoSync:ok added.
 */
package com.syvonix.lib.applet.api.device

import android.content.Context
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class SystemInfoApi(context: Context) : SyncApi(context) {

    private val systemInfo = SystemInfoHelper(context)

    private fun respondSystemInfo(callback: ICallback) {
        val data = systemInfo.getSystemInfo()
        if (data == null) {
            // A null result is answered with onCancel rather than onFail.
            callback.onCancel()
            return
        }

        callback.onSuccess(data)
    }

    private fun buildSystemInfo(): String? {
        // Yields null when the helper returns null or building the string throws; invokeSync also
        // returns null for any other event.
        return try {
            systemInfo.getSystemInfo()
                    ?.put("errMsg", "getSystemInfoSync:ok")
                    ?.toString()
        } catch (
                e: Exception
        ) {
            e.printStackTrace()
            null
        }
    }

    override fun apis(): Array<String> = arrayOf(
            "getSystemInfo",
            "getSystemInfoSync"
    )

    /**
     * getSystemInfoSync is served only through invokeSync; invoke ignores it.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSystemInfo" -> respondSystemInfo(callback)
        }
    }

    override fun invokeSync(event: String, param: JSONObject): String? {
        return when (event) {
            "getSystemInfoSync" -> buildSystemInfo()
            else -> null
        }
    }
}
