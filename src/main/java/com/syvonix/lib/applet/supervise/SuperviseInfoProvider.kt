/*
 * Builds a SuperviseInfo from the host app's package, name and version plus device details:
 * Android version, getImei2, getOrCreateDeviceId, MAC address and system info. Each collectInfo
 * call reads these again through a new DeviceIdProvider, and null values become empty strings.
 */
package com.syvonix.lib.applet.supervise

import android.content.Context
import com.syvonix.lib.applet.modules.common.CommonUtils
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.AppUtils

internal class SuperviseInfoProvider(private val context: Context) {
    /**
     * Collects device and host app details; fields that are not gathered are sent as empty strings.
     */
    fun collectInfo(): SuperviseInfo {
        val deviceIdProvider = DeviceIdProvider(context)
        val packageName = context.packageName
        val systemVersion = getAndroidSystemVersion()
        val machineIdentifier = deviceIdProvider.getImei2() ?: ""
        val deviceId = deviceIdProvider.getOrCreateDeviceId()
        val macAddress = deviceIdProvider.getMacAddress()
        val model = CommonUtils.getSystemInfo() ?: ""
        val appName = AppUtils.getAppName(context) ?: ""
        val appVersion = AppUtils.getAppVersion(context) ?: ""
        // Arguments are positional, so their order must match the SuperviseInfo constructor; the
        // literal empty strings fill slots not gathered here.
        return SuperviseInfo(systemVersion, "", machineIdentifier, deviceId, "", "", "", "", macAddress, model, "", "", appName, appVersion, packageName)
    }
}
