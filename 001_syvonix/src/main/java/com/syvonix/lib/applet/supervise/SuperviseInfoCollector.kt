/*
 * Builds a SuperviseInfo snapshot from the Android version, device ID, model and name, local IP
 * address, app version name and code, and package name. Nullable lookups fall back to empty
 * strings, and the remaining fields are left empty. Values are passed by position, so their order
 * must match SuperviseInfo's constructor.
 */
package com.syvonix.lib.applet.supervise

import android.content.Context
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.getLocalIpAddress
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import com.syvonix.lib.applet.utils.AppVersionUtils

class SuperviseInfoCollector(private val context: Context) {
    fun collect(): SuperviseInfo {
        val deviceIdProvider = DeviceIdProvider(context)
        return SuperviseInfo(
            getAndroidSystemVersion(),
            "",
            deviceIdProvider.getDeviceId() ?: "",
            deviceIdProvider.getDeviceModel(),
            "",
            "",
            "",
            "",
            deviceIdProvider.getDeviceName(),
            getLocalIpAddress() ?: "",
            "",
            "",
            AppVersionUtils.getAppVersionName(context) ?: "",
            AppVersionUtils.getAppVersionCode(context) ?: "",
            context.packageName
        )
    }
}
