/*
 * Activity extensions for screen size, status bar colour and visibility, fullscreen flags, the
 * display cutout and the window background. The size getters prefer the content view's size and
 * fall back to display metrics. In float mode they use the configured float window size instead.
 * Status bar colouring uses the native statusBarColor on API 21+. On API 19–20 it uses a fake view
 * of status bar height in the decor view and sets the content children to fit system windows.
 * System UI flags change through a mask-based setter, so only the chosen bits move.
 */
@file:JvmName("WindowUtils")

package com.syvonix.lib.applet.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.annotation.IntRange
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.utils.ColorUtils

val Activity.appScreenWidth: Int
    get() {
        val view = findViewById<View>(android.R.id.content)
        var width = view?.width ?: 0
        // Before layout the content view reports a width of 0, so the full display width is used;
        // a missing view is handled the same way.
        if (width == 0) {
            width = resources.displayMetrics.widthPixels
        }
        return width
    }

val Activity.appScreenHeight: Int
    get() {
        val view = findViewById<View>(android.R.id.content)
        var height = view?.height ?: 0
        // Same fallback as the width getter, using the display height.
        if (height == 0) {
            height = resources.displayMetrics.heightPixels
        }
        return height
    }

val Activity.floatAppScreenWidth: Int
    get() {
        val floatWindowConfig = AppletHolder.AppRuntime.getFinAppConfig().uiConfig?.floatWindowConfig
        // The configured size is used only when a float window config exists and floatMode is set;
        // otherwise the content area size is returned.
        return if (floatWindowConfig != null && floatWindowConfig.floatMode) {
            floatWindowConfig.width
        } else {
            appScreenWidth
        }
    }

val Activity.floatAppScreenHeight: Int
    get() {
        val floatWindowConfig = AppletHolder.AppRuntime.getFinAppConfig().uiConfig?.floatWindowConfig
        return if (floatWindowConfig != null && floatWindowConfig.floatMode) {
            floatWindowConfig.height
        } else {
            appScreenHeight
        }
    }

/**
 * These Java-callable forms get distinct JVM names so they do not clash with each other or with
 * the compiled property getters.
 */
@JvmName("floatAppScreenWidthOf")
fun getFloatAppScreenWidth(activity: Activity): Int = activity.floatAppScreenWidth

@JvmName("floatAppScreenHeightOf")
fun getFloatAppScreenHeight(activity: Activity): Int = activity.floatAppScreenHeight

@JvmName("activityFloatAppScreenWidth")
fun Activity.getFloatAppScreenWidth(): Int = floatAppScreenWidth

@JvmName("activityFloatAppScreenHeight")
fun Activity.getFloatAppScreenHeight(): Int = floatAppScreenHeight

fun Activity.showStatusBar() {
    // This replaces the whole systemUiVisibility value and clears any other flags set earlier.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

fun Activity.hideStatusBar() {
    // This also replaces the whole value rather than adding one bit.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN;
}

fun Activity.setStatusBarColor(
    @ColorInt referenceColor: Int,
    @ColorInt color: Int
) {
    // An alpha of 0 is always passed to ColorUtils.applyAlpha here.
    applyStatusBarColor(this, referenceColor, color, 0)
}

private fun applyStatusBarColor(activity: Activity, @ColorInt referenceColor: Int, @ColorInt color: Int, @IntRange(from = 0, to = 255) statusBarAlpha: Int) {
    val window = activity.window ?: return
    val decorView = window.decorView as ViewGroup
    // android 5.0以上，android原生支持设置状态栏背景色
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The translucent flags must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added, or
        // statusBarColor has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ColorUtils.applyAlpha(color, statusBarAlpha)
        // When referenceColor counts as light, the light-status-bar flag is not set. Otherwise, on
        // API 23+ it is set, and older versions get the same flags as the light branch.
        if (ColorUtils.isLightColor(referenceColor)) {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // 4.4 上通过一个假的 view 显示状态栏颜色
        var fakeStatusBarView: View? = decorView.findViewById(R.id.fake_status_bar_view)
        // The fake view is found by id, so repeated calls recolour it instead of stacking more
        // views.
        if (fakeStatusBarView != null) {
            if (fakeStatusBarView.visibility == View.GONE) {
                fakeStatusBarView.visibility = View.VISIBLE
            }
            fakeStatusBarView.setBackgroundColor(ColorUtils.applyAlpha(color, statusBarAlpha))
        } else {
            decorView.addView(activity.createStatusBarView(color, statusBarAlpha))
        }
        // The content children are made to fit system windows, so they are padded below the
        // translucent status bar rather than drawn under it.
        activity.setRootView()
    }

}

fun Activity.createStatusBarView(
    @ColorInt color: Int,
    alpha: Int
): View? {
    // 绘制一个和状态栏一样高的矩形
    val statusBarView = View(this)
    // A full-width strip as tall as the status bar covers the bar area; its id lets
    // applyStatusBarColor find it again.
    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this))
    statusBarView.setLayoutParams(params)
    statusBarView.setBackgroundColor(ColorUtils.applyAlpha(color, alpha))
    statusBarView.id = R.id.fake_status_bar_view
    return statusBarView
}

fun Activity.setRootView() {
    // Returns early when there is no content view or it has no children.
    val parent = findViewById<View>(android.R.id.content) as ViewGroup? ?: return
    val childCount = parent.childCount
    if (childCount < 1) {
        return
    }
    for (i in 0 until childCount) {
        val childView = parent.getChildAt(i)
        if (childView is ViewGroup) {
            childView.setFitsSystemWindows(true)
            childView.clipToPadding = true
        }
    }
}

fun Activity.setStatusBarTransparent(@ColorInt referenceColor: Int) {
    val window = this.window ?: return
    val decorView = window.decorView
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // A value of 0x0 is fully transparent, so content laid out with LAYOUT_FULLSCREEN shows
        // through the bar; the navigation bar is set to white.
        window.statusBarColor = 0x0
        window.navigationBarColor = Color.WHITE
        // Unlike applyStatusBarColor, here a light referenceColor selects
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on API 23+.
        if (ColorUtils.isLightColor(referenceColor)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    } else {
        // Below API 21 only the translucent flag is set, and no colour is applied.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
}

/**
 * 设置全屏模式
 */
fun Activity.fullScreenOnBySystemUiFlags() {
    // The window flag is cleared first, so fullscreen depends on the system UI flag alone.
    clearWindowFullScreenFlag()
    addSystemUiFullScreenFlag()
}

/**
 * 关闭窗口设置
 */
fun Activity.fullScreenOff() {
    // Both the window flag and the system UI flag are cleared, since isFullScreenOn treats either
    // one as fullscreen.
    clearWindowFullScreenFlag()
    clearSystemUiFullScreenFlag()
}

fun Activity.clearWindowFullScreenFlag() {
    window?.let {
        it.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}

fun Activity.addSystemUiFlags(flags: Int) {
    // Passing the same value as both flags and mask sets exactly those bits; clearSystemUiFlags
    // passes 0 with the mask to clear them.
    setSystemUiFlags(flags, flags)
}

fun Activity.clearSystemUiFlags(flags: Int) {
    setSystemUiFlags(0, flags)
}

fun Activity.setSystemUiFlags(newFlags: Int, mask: Int) {
    val window = this.window ?: return
    val decorView = window.decorView ?: return
    // Bits inside mask come from newFlags and all others are kept. For example, current 0b0110
    // with mask 0b0100 and newFlags 0 gives 0b0010.
    decorView.systemUiVisibility = decorView.systemUiVisibility.and(mask.inv()) or (newFlags.and(mask))
}

fun Activity.addSystemUiFullScreenFlag() {
    addSystemUiFlags(View.SYSTEM_UI_FLAG_FULLSCREEN)
}

fun Activity.clearSystemUiFullScreenFlag() {
    clearSystemUiFlags(View.SYSTEM_UI_FLAG_FULLSCREEN)
}

fun Activity.isFullScreenOn(): Boolean {
    // 判断 flags 是否包含 checkFlags 的全部位
    fun hasFlags(flags: Int, checkFlags: Int): Boolean {
        // Clearing and then re-setting checkFlags leaves flags unchanged only if all its bits were
        // already set. For flags 0b101, check 0b100 gives 0b101, which is equal; check 0b010 gives
        // 0b111, which is not.
        return flags.and(checkFlags.inv()).or(checkFlags) == flags
    }

    val window = this.window ?: return false
    val windowFlags = window.attributes.flags
    val systemUiFlags = window.decorView.systemUiVisibility
    // Fullscreen counts as on if either the window flag or the system UI flag is set.
    return hasFlags(windowFlags, WindowManager.LayoutParams.FLAG_FULLSCREEN) ||
        hasFlags(systemUiFlags, View.SYSTEM_UI_FLAG_FULLSCREEN)
}

/**
 * 开启刘海屏全屏显示适配
 */
fun Activity.enableDisplayCutout() {
    // Cutout modes exist only from API 28, so earlier versions return unchanged.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
    val window = this.window ?: return
    val attributes: WindowManager.LayoutParams = window.attributes ?: return
    // SHORT_EDGES lets content extend into the cutout area along the short edges of the screen.
    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
}

// window 背景设置为透明
fun Activity.setWindowBackgroundTransparent() {
    val window = this.window
    // 去掉 window 背景
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // 去掉 DecorView 背景
    window.decorView.background = null
}
