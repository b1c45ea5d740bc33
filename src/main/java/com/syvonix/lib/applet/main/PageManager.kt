/*
 * Keeps a list of AppletPageView pages in step with the children of one FrameLayout: createPage
 * appends to both and removePage takes from both, then releases the page's web views. onPageEvent
 * parses the event's JSON params once, picks a route or current-page action by event name, and
 * reports "<event>:ok" or "<event>:fail" to the callback. The loader stored on each event becomes
 * the event listener of pages created afterwards. The IEvenHandler methods serve the loader: some
 * broadcast to every page, others act on the top page only.
 */
package com.syvonix.lib.applet.main

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.api.WebApiManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.loader.AppletComponents
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.pagecore.AppletPageView
import com.syvonix.lib.applet.service.ServiceView
import org.json.JSONObject

/**
 * The applet's page stack. Each page is an AppletPageView stacked in one container view; the last
 * one is the current page. The service's route events (appLaunch, navigateTo, redirectTo,
 * navigateBack, reLaunch, switchTab) change the stack, the other page events act on the current
 * page.
 */
class PageManager(
    private val activity: FinAppHomeActivity,
    private val finAppConfig: FinAppConfig,
    private val appConfig: AppConfig,
    private val webApisManager: WebApiManager,
    private val apisManager: ApiManager,
    private val appService: ServiceView
) : IEvenHandler {

    /**
     * Pages are added in stack order, so the current page is the last child and is drawn above the
     * others.
     */
    private val pageContainer = FrameLayout(activity)

    /**
     * The order matches pageContainer's children; the last entry is the current page and the first
     * is the root.
     */
    private val pages = ArrayList<AppletPageView>()

    private var loader: AppletComponents? = null

    @get:JvmName("currentPageViewValue")
    val currentPageView: AppletPageView?
        get() = pages.lastOrNull()

    val appletPageView: AppletPageView?
        get() = currentPageView

    fun getPageContainer(): FrameLayout = pageContainer

    fun getRootPage(): AppletPageView? = pages.firstOrNull()

    fun getCurrentPage(): AppletPageView? = currentPageView

    fun getCurrentPageView(): AppletPageView? = currentPageView

    fun getPageCount(): Int = pages.size

    /**
     * Searches from the top down, so if two pages hold the same view id, the upper one is
     * returned.
     */
    fun getPage(webViewId: Int): AppletPageView? = pages.lastOrNull { it.hasPageWithViewId(webViewId) }

    fun attachLoader(loader: AppletComponents) {
        this.loader = loader
    }

    fun detachFrom(loader: AppletComponents) {
        // The identity check keeps an older loader from clearing a newer one that replaced it.
        if (this.loader === loader) {
            this.loader = null
        }
    }

    /**
     * Shows or hides the top page.
     */
    fun setPageVisible(visible: Boolean) {
        currentPageView?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun createPage(url: String): AppletPageView {
        // Falls back to the container's own loader when no event has stored one yet.
        val eventListener: OnEventListener = loader ?: activity.finAppletContainer.finAppletLoader
        val page = AppletPageView(
            activity, url, finAppConfig, appConfig, webApisManager, appService, eventListener,
            AppletPageView.ActivePageChecker { it == currentPageView }
        )
        pages.add(page)
        pageContainer.addView(page, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        return page
    }

    private fun removePage(page: AppletPageView) {
        pages.remove(page)
        pageContainer.removeView(page)
        // Released after removal from the list, so the page is no longer current when its web
        // views go.
        page.releaseAllPageWebViews()
    }

    private fun clearPages() {
        // Iterates a copy because removePage removes entries from pages.
        pages.toList().forEach { removePage(it) }
    }

    /**
     * Pops the current page; false at the root page, which stays.
     */
    fun navigateBack(): Boolean {
        return navigateBack(1)
    }

    private fun navigateBack(delta: Int): Boolean {
        if (pages.size <= 1) {
            return false
        }
        // Example: with 3 pages, a delta of 5 is clamped to 2 and only the root remains; a delta
        // of 0 or less pops one page.
        var count = delta.coerceIn(1, pages.size - 1)
        while (count > 0) {
            removePage(pages.last())
            count--
        }
        // The page that is revealed is told once, after all pops have been made.
        currentPageView?.onNavigateBack()
        return true
    }

    fun onPageEvent(event: String?, params: String?, callback: ICallback?, loader: AppletComponents) {
        // Stored before any page is created, so pages made by this event use this loader as their
        // listener.
        this.loader = loader
        val json = try {
            // Blank or unparsable params become an empty object, and url then reads as "".
            JSONObject(if (params.isNullOrBlank()) "{}" else params)
        } catch (e: Exception) {
            JSONObject()
        }
        val url = json.optString("url")
        // Taken before the route change; only redirectTo and the non-route events use it.
        val page = currentPageView
        FinAppTrace.d(TAG, "onPageEvent($event, $params) pages=${pages.size}")
        val handled = when (event) {
            "appLaunch" -> {
                clearPages()
                createPage(url).onAppLaunch(url)
                true
            }
            "navigateTo" -> {
                createPage(url).onNavigateTo(url)
                true
            }
            "redirectTo" -> {
                // Replaces the current page's content in place; a new page is created only when
                // the stack is empty.
                page?.onRedirectTo(url) ?: createPage(url).onRedirectTo(url)
                true
            }
            "reLaunch" -> {
                clearPages()
                createPage(url).onReLaunch(url)
                true
            }
            "switchTab" -> {
                // Pops down to the root first; a root showing a tab page just switches tab,
                // otherwise the stack is rebuilt as in appLaunch.
                while (pages.size > 1) {
                    removePage(pages.last())
                }
                val root = getRootPage()
                if (root != null && root.isCurrentPageTab) {
                    root.switchToTabPage(url)
                } else {
                    clearPages()
                    createPage(url).onAppLaunch(url)
                }
                true
            }
            "navigateBack" -> navigateBack(json.optInt("delta", 1))
            "showToast", "showLoading" -> page?.showCurrentPageToast(json.optBoolean("mask"), json.optString("title")) ?: false
            "hideToast", "hideLoading" -> page?.hideCurrentPageToast() ?: false
            "setNavigationBarTitle" -> onPage(page) { it.setNavigationBarTitle(json.optString("title")) }
            "setNavigationBarColor" -> onPage(page) {
                val animation = json.optJSONObject("animation")
                it.updateNavigationBarStyle(
                    json.optString("frontColor"),
                    json.optString("backgroundColor"),
                    animation?.optInt("duration") ?: 0,
                    animation?.optString("timingFunc")
                )
            }
            "showNavigationBarLoading" -> onPage(page) { it.showNavigationBarLoading() }
            "hideNavigationBarLoading" -> onPage(page) { it.hideNavigationBarLoading() }
            "startPullDownRefresh" -> page?.startCurrentPagePullDownRefresh() ?: false
            "stopPullDownRefresh" -> page?.stopCurrentPagePullDownRefresh() ?: false
            "setBackgroundTextStyle" -> onPage(page) { it.setBackgroundTextStyle(json.optString("textStyle")) }
            "setBackgroundColor" -> onPage(page) { it.setBackgroundColor(json.optString("backgroundColor")) }
            "hideHomeButton" -> {
                // The flag is turned off even when there is no page; the event then still reports
                // fail.
                appConfig.setShowBackToHomePage(false)
                onPage(page) { it.refreshNavigationBar(it.pagePath) }
            }
            else -> false
        }
        // For example, a navigateTo reports {"errMsg":"navigateTo:ok"}, and an unknown event
        // reports "<event>:fail".
        if (handled) {
            callback?.onSuccess(JSONObject().put("errMsg", "$event:ok"))
        } else {
            callback?.onFail(JSONObject().put("errMsg", "$event:fail"))
        }
    }

    /**
     * The same page events, handed on with the callback first.
     */
    fun invokeCallback(callback: ICallback?, params: String?, event: String?, loader: AppletComponents) {
        onPageEvent(event, params, callback, loader)
    }

    private fun onPage(page: AppletPageView?, block: (AppletPageView) -> Unit): Boolean {
        if (page == null) {
            return false
        }
        block(page)
        return true
    }

    fun onOrientationChanged(orientation: Int) {
        pages.forEach { it.refreshPageLayout(orientation) }
    }

    /**
     * Returns 0 while the stack is empty.
     */
    override fun getCurrentWebViewId(): Int = currentPageView?.webViewId ?: 0

    override fun stopPage() {
        currentPageView?.hideCurrentPageToast()
    }

    /**
     * Sent to every page in the stack, not just the top one; the same holds for
     * notifyWebSubscribe.
     */
    override fun notifyPageSubscribe(event: String?, params: String?, viewIds: IntArray?) {
        pages.forEach { it.subscribeHandlerToPages(event, params, viewIds) }
    }

    override fun notifyWebSubscribe(event: String?, params: String?, viewIds: IntArray?) {
        pages.forEach { it.webSubscribeHandlerToPages(event, params, viewIds) }
    }

    override fun findPageByViewId(viewId: Int): AppletPageView? = getPage(viewId)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        currentPageView?.onHtmlWebActivityResult(requestCode, resultCode, data)
    }

    override fun getNavigationBar(): NavigationBar? = activity.finAppletContainer.navigationBar

    override fun onDestroy() {
        // Removes every page, including the root, and releases its web views.
        clearPages()
    }

    companion object {
        private const val TAG = "PageManager"
    }
}
