/*
 * Controls an activity's status bar and window: visibility, colour, transparency, full screen,
 * display cutout and window background. From Lollipop on, colouring paints the system bar directly
 * and picks the icon flags from the content colour. On KitKat it makes the bar translucent and
 * adds a status-bar-high coloured view with id fake_status_bar_view to the decor view. setRootView
 * then makes the content's ViewGroup children fit system windows, so they lay out below the bar.
 * Colours pass through ColorUtil.applyAlpha with the given alpha.
 */
@file:JvmName("StatusBarUtils")

package com.syvonix.lib.applet.ext.screen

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
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.uniplugins_mopsdk.R

fun Activity.showStatusBar() {
    // Assigning replaces all visibility flags, including the layout flags set by the colour
    // functions below.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

fun Activity.hideStatusBar() {
    // This overwrites every other visibility flag, such as the layout flags set by
    // setStatusBarColor.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
}

fun Activity.setStatusBarColor(@ColorInt contentBackgroundColor: Int, @ColorInt statusBarBackgroundColor: Int) {
    applyStatusBarColor(this, contentBackgroundColor, statusBarBackgroundColor, 0)
}

private fun applyStatusBarColor(
    activity: Activity,
    @ColorInt contentBackgroundColor: Int,
    @ColorInt statusBarBackgroundColor: Int,
    @IntRange(from = 0, to = 255) alpha: Int
) {
    // Returns with no change when the activity has no window.
    val window = activity.window ?: return

    // The cast is needed so the KitKat path can call addView on the decor view.
    val decorView = window.decorView as ViewGroup

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        /***
         * 设置并保持原有的标志
         */
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        //添加设置透明状态栏的标志
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ColorUtil.applyAlpha(statusBarBackgroundColor, alpha)
        // A dark content colour keeps the default light icons. A light one asks for dark icons
        // only on Marshmallow and later, where SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists.
        if (ColorUtil.isDarkColor(contentBackgroundColor)) {
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                // 对于20-23之间的SDK版本，没有办法设置状态栏内容区域颜色，只能设置状态栏背景颜色，此时设置状态栏内容区域颜色，会导致白色背景，黑色图标的状态栏。而白色背景，白色图标的状态栏，此时是看不清的
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Before Lollipop the bar colour can't be set, so the bar is made translucent and a
        // coloured view is drawn in its place.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Reusing the view found by id keeps repeated calls from stacking views, and a GONE one is
        // shown again.
        var fakeStatusBarView: View? = decorView.findViewById(R.id.fake_status_bar_view) //判断是否存在状态栏view
        if (fakeStatusBarView != null) {
            if (fakeStatusBarView.visibility == View.GONE) {
                fakeStatusBarView.visibility = View.VISIBLE
            }
            fakeStatusBarView.setBackgroundColor(ColorUtil.applyAlpha(statusBarBackgroundColor, alpha))
        } else {
            decorView.addView(activity.createStatusBarView(statusBarBackgroundColor, alpha))
        }
        // Without this, content would lay out under the translucent bar and the placeholder view.
        activity.setRootView()
    }
}

fun Activity.createStatusBarView(@ColorInt color: Int, alpha: Int): View? {
    //绘制一个和状态栏一样高的矩形
    val statusBarView = View(this)
    // The view gets full width and exactly the status bar height in pixels.
    val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            getStatusBarHeightInPixel()
    )
    statusBarView.layoutParams = lp
    statusBarView.setBackgroundColor(ColorUtil.applyAlpha(color, alpha))
    statusBarView.id = R.id.fake_status_bar_view
    return statusBarView
}

fun Activity.setRootView() {
    //设置跟布局
    val parent = findViewById<ViewGroup>(android.R.id.content)
            ?: return
    val count: Int = parent.childCount
    if (count < 1) {
        return
    }
    for (i in 0 until count) {
        val childView = parent.getChildAt(i)
        if (childView is ViewGroup) {
            // Each direct ViewGroup child of android.R.id.content pads itself by the system
            // insets; deeper views are left as they are.
            childView.fitsSystemWindows = true
            childView.clipToPadding = true
        }
    }
}

fun Activity.setStatusBarTransparent(@ColorInt contentBackgroundColor: Int) {

    val window = this.window ?: return
    val decorView = window.decorView

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        /***
         * 设置并保持原有的标志
         */
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION or
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        //添加设置透明状态栏的标志
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Content is drawn under a fully transparent bar, and the navigation bar is set to white.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.WHITE
        // Here a dark content colour is the case that sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on
        // Marshmallow and later, while a light one keeps the stable full-screen layout flags.
        if (ColorUtil.isDarkColor(contentBackgroundColor)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            } else {
                // 对于20-23之间的SDK版本，没有办法设置状态栏内容区域颜色，只能设置状态栏背景颜色，此时设置状态栏内容区域颜色，会导致白色背景，黑色图标的状态栏。而白色背景，白色图标的状态栏，此时是看不清的
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        } else {
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    } else {
        // Below Lollipop only the translucent flag is added, with no placeholder view and no
        // setRootView call.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
}

fun Activity.switchToFullScreen() {
    val window = this.window ?: return
    // setStatusBarColor and setStatusBarTransparent clear this flag again on Lollipop and later.
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

fun Activity.enableDisplayCutout() {
    // The cutout mode field exists only from Android P, so earlier versions return here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        return
    }
    val window = this.window
    val lp: WindowManager.LayoutParams? = window?.attributes
    // Short-edges mode lets the window extend into a display cutout on the short screen edges.
    lp?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
}

fun Activity.setWindowBackgroundTransparent() {
    val window = this.window
    // Clearing both the window and decor view backgrounds lets whatever lies behind the window
    // show through wherever content draws nothing.
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    val view = window.decorView
    view.background = null
}
