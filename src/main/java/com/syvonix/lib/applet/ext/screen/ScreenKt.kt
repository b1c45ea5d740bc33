/*
 * Provides Context extensions for screen and window metrics: display sizes, system bar heights,
 * orientation, tall-screen detection, dp conversion and manifest permission checks. When the
 * applet config enables float mode, the float-aware sizes replace screen dimensions with the
 * configured window size. getRealScreenHeight combines several of these: it takes the screen
 * height, adds the status bar on tall devices and caps the result by the float-aware height from
 * real display metrics.
 */
@file:JvmName("ScreenKt")

package com.syvonix.lib.applet.ext.screen

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.support.annotation.StringRes
import android.util.DisplayMetrics
import android.view.WindowManager
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity

// 弹出 Toast 到 UI 线程
inline fun Context.toastOnUiThread(@StringRes id: Int) = runOnUiThread {
    showToast(this, id)
}

inline fun Context.toastOnUiThread(message: CharSequence) = runOnUiThread {
    showToast(this, message)
}

/**
 * 顶部通知栏高度
 */
fun Context.getStatusBarHeightInPixel(): Int = "status_bar_height".let {
    // Looks up the platform's own dimen resource by name; resId 0 means no such resource, and the
    // height is then 0.
    val resId = resources.getIdentifier(it, "dimen", "android")
    if (resId > 0) resources.getDimensionPixelSize(resId) else 0
}

val Context.screenWidth: Int
    get() = resources.displayMetrics.widthPixels

val Context.screenHeight: Int
    get() = resources.displayMetrics.heightPixels

val Context.floatScreenWidth: Int
    get() = FinAppDataSource.finAppConfig.uiConfig?.floatWindowConfig?.let {
        if (it.floatMode) {
            it.width
        } else {
            screenWidth
        }
    } ?: screenWidth

val Context.floatScreenHeight: Int
    get() = FinAppDataSource.finAppConfig.uiConfig?.floatWindowConfig?.let {
        if (it.floatMode) {
            it.height
        } else {
            screenHeight
        }
    } ?: screenHeight

/**
 * Same choice as floatScreenWidth, but the fallback comes from the passed metrics, so callers can
 * supply real display metrics.
 */
@JvmName("getFloatScreenWidth")
fun Context.floatScreenWidth(displayMetrics: DisplayMetrics): Int {
    return FinAppDataSource.finAppConfig.uiConfig?.floatWindowConfig?.let {
        if (it.floatMode) {
            it.width
        } else {
            displayMetrics.widthPixels
        }
    } ?: displayMetrics.widthPixels
}
/**
 * Height counterpart; getRealScreenHeight passes getRealMetrics() here.
 */
@JvmName("getFloatScreenHeight")
fun Context.floatScreenHeight(displayMetrics: DisplayMetrics): Int {
    return FinAppDataSource.finAppConfig.uiConfig?.floatWindowConfig?.let {
        if (it.floatMode) {
            it.height
        } else {
            displayMetrics.heightPixels
        }
    } ?: displayMetrics.heightPixels
}

/**
 * 应用Activity动画
 *
 * @param animIn  打开Activity的动画
 * @param animOut 关闭Activity的动画
 */
fun Context.overridePendingTransition(
    animIn: Int,
    animOut: Int
) {
    (this as? Activity)?.overridePendingTransition(animIn, animOut)
}

val Context.screenOrientation: Int
    get() {
        // FinAppHomeActivity reports its container's orientation; any other context uses the
        // configuration's orientation, or 1 when resources or configuration is null.
        return if (this is FinAppHomeActivity) {
            finAppletContainer.orientation
        } else resources?.configuration?.orientation ?: 1
    }

/**
 * 判断当前屏幕是否是全屏手机
 */
fun Context.isFullScreenDevice(): Boolean {
    // Below Lollipop, or when the window manager, display or a positive real size is unavailable,
    // the answer is false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        return false
    }

    val wm = getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return false
    val display = wm.defaultDisplay ?: return false
    val point = Point()
    display.getRealSize(point)

    var width = point.x.toFloat()
    var height = point.y.toFloat()
    if (width < 1 || height < 1) {
        return false
    }
    // Swaps so width is the long side, making the test independent of rotation: 1080x2340 gives
    // 2340/1080 ≈ 2.17, true; 1080x1920 gives about 1.78, false.
    if (width < height) {
        val t = width
        width = height
        height = t
    }

    // 长边与短边之比
    val ratio = width / height
    return ratio >= 2f
}

fun Context.dp2pixels(dp: Number): Int {
    // Truncates toward zero: 10dp at density 2.625 is 26.25, giving 26.
    return (dp.toFloat() * resources.displayMetrics.density).toInt()
}

fun Context.isPermissionDeclared(permission: String): Boolean {
    // Reads this app's own package info; an app requesting no permissions has a null array, which
    // yields false.
    val pi = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
    return pi.requestedPermissions?.contains(permission) ?: false
}

fun Context.getNavigationBarHeightInPixel(): Int = "navigation_bar_height".let {
    val resId = resources.getIdentifier(it, "dimen", "android")
    if (resId > 0) resources.getDimensionPixelSize(resId) else 0
}

fun Context.getRealScreenHeight(): Int {
    var height = screenHeight
    // Example: screenHeight 2200 on a tall device with an 80px status bar gives 2280; against a
    // real height of 2340 without float mode, the minimum, 2280, is returned.
    if (isFullScreenDevice()) {
        height += getStatusBarHeightInPixel()
    }

    return minOf(height, floatScreenHeight(getRealMetrics()))
}

fun Context.getRealMetrics(): DisplayMetrics {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val metrics = DisplayMetrics()
    wm.defaultDisplay.getRealMetrics(metrics)

    return metrics
}

/**
 * These forwarders carry distinct JVM names so the top-level and Context-extension forms do not
 * clash for Java callers.
 */
@JvmName("screenOrientationOf")
fun getScreenOrientation(context: Context): Int = context.screenOrientation

@JvmName("contextScreenOrientation")
fun Context.getScreenOrientation(): Int = screenOrientation

@JvmName("floatScreenWidthOf")
fun getFloatScreenWidth(context: Context): Int = context.floatScreenWidth

@JvmName("floatScreenHeightOf")
fun getFloatScreenHeight(context: Context): Int = context.floatScreenHeight

@JvmName("contextScreenWidth")
fun Context.getScreenWidth(): Int = screenWidth

@JvmName("contextScreenHeight")
fun Context.getScreenHeight(): Int = screenHeight

@JvmName("contextFloatScreenWidth")
fun Context.getFloatScreenWidth(): Int = floatScreenWidth
