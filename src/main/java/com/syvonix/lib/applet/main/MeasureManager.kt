/*
 * Measures navigation and tab bar heights by building a hidden vertical layout that holds a
 * capsule row, a navigation bar and three one-item tab bars (top, bottom with icon, bottom without
 * icon), then reading their heights once the host has attached and laid it out. Pixel heights are
 * turned into dp by dividing by screen density and rounding up. syncToAppService writes system
 * info, extended with these heights, and the capsule button rectangle into global variables of the
 * service's JavaScript. sendResize dispatches an onResize event with orientation and screen size.
 */
package com.syvonix.lib.applet.main

import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.device.SystemInfoHelper
import com.syvonix.lib.applet.api.menuButton.MenuButtonRectCalculator
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.TabBarView
import org.json.JSONObject

class MeasureManager(private val activity: FinAppHomeActivity) {
    private val systemInfoHandler: SystemInfoHelper by lazy {
        SystemInfoHelper(activity)
    }

    private val menuHandler: MenuButtonRectCalculator by lazy {
        MenuButtonRectCalculator(activity)
    }

    private val displayMetrics: DisplayMetrics by lazy { activity.resources.displayMetrics }
    /**
     * Used to turn pixel heights into dp: 168 px at density 3.0 gives exactly 56, while 169 px
     * gives 56.33, rounded up to 57.
     */
    private val density by lazy { displayMetrics.density }

    /**
     * INVISIBLE rather than GONE keeps the children in measure and layout passes, so real heights
     * can be read while nothing shows on screen.
     */
    private val rootLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.INVISIBLE
    }
    private val navigationBar = NavigationBar(activity)
    private val capsuleView = CapsuleView(activity)
    /**
     * Each sample bar has one item whose pagePath matches the path selected in setupViews. The two
     * bottom bars differ only by icon paths, so comparing their heights shows what the icon adds.
     */
    private val topTabBar = TabBarView(activity, true, "#ffffff", "#ffffff", listOf(
        TabItemInfo().apply {
            color = "#030d1e"
            selectedColor = "#000000"
            text = "item"
            pagePath = FIN_APPLET_DEFAULT_PAGE_PATH
        }
    ))
    private val bottomTabBarWithIcon = TabBarView(activity, false, "#ffffff", "#ffffff", listOf(
        TabItemInfo().apply {
            color = "#030d1e"
            selectedColor = "#000000"
            iconPath = FIN_APPLET_DEFAULT_ICON_PATH
            selectedIconPath = FIN_APPLET_DEFAULT_ICON_PATH
            text = "item"
            pagePath = FIN_APPLET_DEFAULT_PAGE_PATH
        }
    ))
    private val bottomTabBar = TabBarView(activity, false, "#ffffff", "#ffffff", listOf(TabItemInfo().apply {
        color = "#030d1e"
        selectedColor = "#000000"
        text = "item"
        pagePath = FIN_APPLET_DEFAULT_PAGE_PATH
    }))

    private fun setupViews() {
        // The capsule row and the navigation bar are both given this fixed height from resources.
        val navigationBarHeight = activity.resources.getDimensionPixelSize(R.dimen.fin_applet_navbar_height)
        val navigationLayout = FrameLayout(activity).apply {
            rootLayout.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                height = navigationBarHeight
                // END gravity puts the wrap-content capsule row at the trailing edge of the
                // vertical layout.
                gravity = Gravity.END
            })
            addView(capsuleView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL
            })
        }
        rootLayout.addView(navigationBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            height = navigationBarHeight
        })
        // The three tab bars share one LayoutParams instance
        val tabBarLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rootLayout.addView(topTabBar, tabBarLayoutParams)
        topTabBar.selectPagePath(FIN_APPLET_DEFAULT_PAGE_PATH)
        rootLayout.addView(bottomTabBarWithIcon, tabBarLayoutParams)
        bottomTabBarWithIcon.selectPagePath(FIN_APPLET_DEFAULT_PAGE_PATH)
        rootLayout.addView(bottomTabBar, tabBarLayoutParams)
        bottomTabBar.selectPagePath(FIN_APPLET_DEFAULT_PAGE_PATH)
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below the view fields or setupViews would see them uninitialized.
     */
    init {
        setupViews()
    }

    /**
     * The host must attach this layout. Until a layout pass has run, every height getter below
     * returns 0.
     */
    val rootLayoutWrapper: LinearLayout
        get() = rootLayout

    fun getNavigationBarHeight(): Int {
        // View.height is in pixels. Dividing by density and taking the ceiling gives whole dp,
        // e.g. 144 px at density 2.75 is 52.36, reported as 53.
        val navBarHeight = Math.ceil((navigationBar.height / density).toDouble()).toInt()
        FinAppTrace.d("MeasureManager", "getNavigationBarHeight : $navBarHeight")
        return navBarHeight
    }

    fun getNavigationBarHeightInPixel(): Int {
        val navBarHeightInPixel = navigationBar.height
        FinAppTrace.d("MeasureManager", "getNavigationBarHeightInPixel : $navBarHeightInPixel")
        return navBarHeightInPixel
    }

    private fun getTopTabBarHeight(): Int {
        val topTabBarHeight = Math.ceil((topTabBar.height / density).toDouble()).toInt()
        FinAppTrace.d("MeasureManager", "getTopTabBarHeight : $topTabBarHeight")
        return topTabBarHeight
    }

    private fun getBottomWithIconTabBarHeight(): Int {
        val bottomWithIconTabBarHeight = Math.ceil((bottomTabBarWithIcon.height / density).toDouble()).toInt()
        FinAppTrace.d("MeasureManager", "getBottomWithIconTabBarHeight : $bottomWithIconTabBarHeight")
        return bottomWithIconTabBarHeight
    }

    private fun getBottomWithoutIconTabBarHeight(): Int {
        val bottomWithoutIconTabBarHeight = Math.ceil((bottomTabBar.height / density).toDouble()).toInt()
        FinAppTrace.d("MeasureManager", "getBottomWithoutIconTabBarHeight : $bottomWithoutIconTabBarHeight")
        return bottomWithoutIconTabBarHeight
    }

    /**
     * Collects the three tab bar heights in dp under hasIcon, noIcon and top. The result is nested
     * into the system info sent to the service.
     */
    fun getTabBarHeights(): JSONObject {
        return JSONObject()
            .put("hasIcon", getBottomWithIconTabBarHeight())
            .put("noIcon", getBottomWithoutIconTabBarHeight())
            .put("top", getTopTabBarHeight())
    }

    /**
     * Adds navBarHeight and tabBarHeight to the system info, then assigns its JSON text, wrapped
     * in single quotes, to window.__fcjs_systemInfo, so page script receives a string rather than
     * an object.
     */
    private fun syncSystemInfo(appService: ServiceView) {
        val systemInfo = systemInfoHandler.getSystemInfoSync()
        FinAppTrace.d("MeasureManager", "syncSystemInfo systemInfo : $systemInfo")
        // If the helper returns null, nothing is sent and no heights are read.
        systemInfo ?: return

        systemInfo.put("navBarHeight", getNavigationBarHeight())
        systemInfo.put("tabBarHeight", getTabBarHeights())
        val jsFun = "javascript:window.__fcjs_systemInfo='$systemInfo'"
        FinAppTrace.d("MeasureManager", "syncSystemInfo jsFun : $jsFun")
        appService.evaluateJavascript(jsFun, SystemInfoCallback)
    }

    /**
     * Sends the capsule button rectangle to window.__fcjs_menuButtonBoundingClientRect as a quoted
     * string. Nothing is sent when the capsule has no button container.
     */
    private fun syncMenuButtonBoundingClientRect(appService: ServiceView) {
        val menuButton: View? = capsuleView.getButtonContainer()
        menuButton?.let {
            val menuButtonRect =
                menuHandler.getMenuButtonRect(
                    menuButton
                )
            appService.evaluateJavascript(
                "javascript:window.__fcjs_menuButtonBoundingClientRect='${menuButtonRect}'",
                MenuButtonRectCallback
            )
        }
    }

    /**
     * Runs both pushes in turn. Each uses evaluateJavascript, whose callbacks only log the script
     * result.
     */
    fun syncToAppService(appService: ServiceView) {
        syncSystemInfo(appService)
        syncMenuButtonBoundingClientRect(appService)
    }

    /**
     * Any orientation other than ORIENTATION_LANDSCAPE, including ORIENTATION_UNDEFINED, is
     * reported as portrait. The size comes from the helper for the same orientation value.
     */
    fun sendResize(appService: ServiceView, orientation: Int) {
        val resizeResult = JSONObject()
            .put(
                "deviceOrientation", when (orientation) {
                    Configuration.ORIENTATION_LANDSCAPE -> {
                        "landscape"
                    }
                    else -> "portrait"
                }
            )
            .put("size", systemInfoHandler.buildScreenSize(orientation))
        FinAppTrace.d("MeasureManager", "onResize : $resizeResult")
        appService.dispatchSubscribeHandler("onResize", resizeResult.toString(), 0)
    }

    companion object {
        /**
         * This is both the sample items' pagePath and the value passed to selectPagePath, so the
         * two uses must stay equal.
         */
        private const val FIN_APPLET_DEFAULT_PAGE_PATH = "fin_applet_default_page_path"
        private const val FIN_APPLET_DEFAULT_ICON_PATH = "fin_applet_default_icon_path"
    }
}
