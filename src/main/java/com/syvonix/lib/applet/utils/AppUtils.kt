/*
 * Reads the host app's id, label and version from the context and its package manager. The label
 * and version lookups catch whatever the package manager throws and return null instead.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

/**
 * Facts about the host app; null when the package manager cannot tell.
 */
object AppUtils {

    @JvmStatic
    fun getAppId(context: Context): String? = context.packageName

    @JvmStatic
    fun getAppName(context: Context): String? = try {
        // loadLabel falls back to the package name when the app declares no label.
        context.applicationInfo.loadLabel(context.packageManager).toString()
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun getAppVersionName(context: Context): String? = packageInfo(context)?.versionName

    @JvmStatic
    fun getAppVersion(context: Context): String? = getAppVersionName(context)

    @JvmStatic
    fun getAppVersionCode(context: Context): String? {
        val info = packageInfo(context) ?: return null
        @Suppress("DEPRECATION")
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        return code.toString()
    }

    private fun packageInfo(context: Context): PackageInfo? = try {
        // Flags 0 asks only for the basic package fields; a NameNotFoundException or any other
        // failure becomes null.
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: Exception) {
        null
    }
}
