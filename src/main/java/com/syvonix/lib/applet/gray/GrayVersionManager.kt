/*
 * Builds the gray version config list for an applet. A shared map holds the device model, the
 * Android version, a fixed runtime version string and the network type, and each request turns
 * that map into configs and then appends any configs from the host's applet handler.
 */
package com.syvonix.lib.applet.gray

import android.os.Build

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.CommonUtils
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

object GrayVersionManager {

    private val baseInfo = mutableMapOf<String, Any>()

    private fun putNetType() {
        CommonUtils.getNetType(FinAppClient.application!!)?.let {
            baseInfo["netType"] = it
        }
    }

    /**
     * Call this before getGrayVersionConfigs so the device fields are present; otherwise only
     * netType reaches the result.
     */
    fun putDeviceInfo() {
        baseInfo["phoneModels"] = Build.MODEL
        baseInfo["aSysVer"] = getAndroidSystemVersion()
        baseInfo["aRunTimeVer"] = "2.36.3"
        putNetType()
    }

    fun getGrayVersionConfigs(appId: String): List<GrayAppletVersionConfig> {
        // The network type is refreshed on every request, and if it cannot be read the previous
        // value stays in the map.
        putNetType()
        val result = baseInfo.map {
            GrayAppletVersionConfig(it.key, it.value)
        }.toMutableList()
        FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId)?.let {
            result.addAll(it)
        }
        FinAppTrace.d("GrayVersionManager", "grayAppletVersionConfigs : $result")
        return result
    }
}
