/*
 * Context extensions for display measurements, unit conversion, toasts, orientation and permission
 * checks. Values are read from resources or the window manager on every call, not cached. Helpers
 * that need an Activity or FinAppHomeActivity check the runtime type first and otherwise fall back
 * or do nothing.
 */
@file:JvmName("ContextExtKt")

package com.syvonix.lib.applet.ui

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.support.annotation.StringRes
import android.util.DisplayMetrics
import android.view.WindowManager
import com.syvonix.lib.applet.ext.screen.toast
import com.syvonix.lib.applet.main.FinAppHomeActivity

val Context.density: Float
    get() {
        return this.resources.displayMetrics.density
    }

fun Context.toastOnUiThread(@StringRes resId: Int) {
    runOnUiThread {
        toast(resId)
    }
}

fun Context.toastOnUiThread(message: CharSequence) {
    runOnUiThread {
        toast(message)
    }
}

fun Context.getStatusBarHeightInPixel(): Int {
    // Looks up the platform's status_bar_height dimension by name; an identifier of 0 means not
    // found, so the height falls back to 0.
    val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        this.resources.getDimensionPixelSize(resourceId)
    } else 0
}

fun getStatusBarHeight(context: Context): Int = context.getStatusBarHeightInPixel()

/**
 * Renamed for the JVM because this extension and the top-level getStatusBarHeight(Context) would
 * otherwise compile to the same static signature.
 */
@JvmName("contextStatusBarHeight")
fun Context.getStatusBarHeight(): Int = getStatusBarHeightInPixel()

val Context.windowWidth: Int
    get() {
        val metrics = DisplayMetrics()
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getRealMetrics reports the full display size, including areas taken by system bars.
        manager.defaultDisplay.getRealMetrics(metrics)
        return metrics.widthPixels
    }

val Context.windowHeight: Int
    get() {
        val metrics = DisplayMetrics()
        val manager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        manager.defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }

fun Context.overridePendingTransition(enterAnim: Int, exitAnim: Int) {
    // Non-Activity contexts have no transition to override, so the call is silently ignored.
    if (this is Activity) {
        this.overridePendingTransition(enterAnim, exitAnim)
    }
}

val Context.screenOrientation: Int
    get() {
        // This activity reports its container's orientation rather than the resource
        // configuration.
        if (this is FinAppHomeActivity) {
            return this.finAppletContainer.orientation
        }
        // Defaults to portrait when resources or configuration are null.
        return this.resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
    }

/**
 * Convert device-independent pixels (dp) to physical device pixels.
 */
fun Context.dp2pixels(dp: Number): Int {
    // The product is truncated, not rounded: 3 dp at density 1.5 gives 4.5, returned as 4.
    return (dp.toFloat() * resources.displayMetrics.density).toInt()
}

/**
 * 校验权限是否在配置文件中声明
 *
 * @param permission 待校验的权限名称
 */
fun Context.isPermissionDeclared(permission: String): Boolean {
    val requestedPermissions =
        packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    // requestedPermissions is null when the manifest declares none, which yields false.
    return requestedPermissions?.contains(permission) ?: false
}
