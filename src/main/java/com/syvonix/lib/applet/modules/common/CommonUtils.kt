package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build

object CommonUtils {

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean = isWifi(context)

    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean = isNetworkAvailable(context)

    /**
     * The connection type, e.g. "wifi" or "4g"; null when it cannot be told.
     */
    @JvmStatic
    fun getNetType(context: Context): String? = getNetworkType(context)

    /**
     * The device model, e.g. "Pixel 7".
     */
    @JvmStatic
    fun getSystemInfo(): String? = Build.MODEL
}
