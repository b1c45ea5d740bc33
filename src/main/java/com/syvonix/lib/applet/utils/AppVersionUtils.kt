/*
 * Keeps older version-lookup names alive by forwarding every call to AppUtils, so both name
 * getters always return the same value.
 */
package com.syvonix.lib.applet.utils

import android.content.Context

object AppVersionUtils {

    @JvmStatic
    fun getAppVersionName(context: Context): String? = AppUtils.getAppVersionName(context)

    @JvmStatic
    fun getVersionName(context: Context): String? = AppUtils.getAppVersionName(context)

    @JvmStatic
    fun getAppVersionCode(context: Context): String? = AppUtils.getAppVersionCode(context)
}
