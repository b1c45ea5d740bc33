/*
 * Shows the applet's start page, with separate paths for hot and cold starts. Both hide the
 * toolbar and the loading and failure layouts. Both store a deep copy of the start params in
 * FinAppDataSource. buildPageParams turns the page URL, launch query string and referrer info into
 * one JSON object and sends reLaunch or appLaunch to the container. A hot start keeps the current
 * page, and reports state through the state manager, when the params carry nothing or match the
 * stored ones for the same path. A cold start hands the JSON to components.setPageVisible.
 */
package com.syvonix.lib.applet.main.state

import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ext.screen.isEmpty as isJsonEmpty
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * isHotStart is fixed for the state's lifetime and picks handleHotStart or handleColdStart.
 */
class PageLoadState(activity: FinAppHomeActivity, private val isHotStart: Boolean) :
    BaseState(activity) {
    companion object {
        private const val TAG = "PageLoadState"
    }

    override fun onCreate() {
        super.onCreate()
        loadStartPage()
    }

    private fun loadStartPage() {
        hideToolbar()
        hideLoadingLayout()
        hideFailureLayout()

        val startParams = finAppInfo.startParams
        if (isHotStart) {
            handleHotStart(startParams)
        } else {
            handleColdStart(startParams)
        }
    }

    private fun handleHotStart(startParams: FinAppInfo.StartParams?) {
        val pageURL = startParams?.pageURL
        val launchParams = startParams?.launchParams
        val referrerInfo = startParams?.referrerInfo

        // The params are stored before building, so the next hot start compares against them. The
        // onServiceReadyDone notification is skipped when the JSON ends up with no properties.
        val loadPage = {
            FinAppDataSource.setStartParams(startParams?.deepCopy())
            val pageParams = buildPageParams(pageURL, launchParams, referrerInfo, true)
            if (pageParams.entrySet().size > 0) {
                components.notifyServiceSubscribeHandler(
                    "onServiceReadyDone",
                    pageParams.toString(),
                    0
                )
            }
        }

        // With no page on screen there is nothing to reuse, so the page loads whatever the params
        // hold.
        val pageView = finAppletContainer.getPageManager()?.currentPageView
        if (pageView == null) {
            loadPage()
            return
        }

        if (startParams == null) {
            reportPageState(null)
            return
        }
        // No path, no query string and empty referrer info leave nothing to navigate to, so the
        // current page stays.
        if (pageURL.isNullOrBlank() && launchParams.isNullOrBlank() && referrerInfo.isJsonEmpty()) {
            reportPageState(null)
            return
        }

        // 启动参数未变化且页面路径相同时，不重新加载页面
        if (startParams == FinAppDataSource.getStartParams()) {
            FinAppTrace.d(TAG, "startParams have not changed!")
            if (pageURL.isNullOrBlank()) {
                FinAppTrace.d(TAG, "startParams have not changed and page paths are null or blank!")
                reportPageState(pageURL)
                return
            }
            val currentPath = pageView.pagePath
            if (currentPath?.removeSuffix(".html") == pageURL.removeSuffix(".html")) {
                FinAppTrace.d(TAG, "startParams have not changed and page paths are same!")
                reportPageState(pageURL)
                return
            }
        }

        loadPage()
    }

    private fun handleColdStart(startParams: FinAppInfo.StartParams?) {
        if (startParams == null) {
            FinAppDataSource.setStartParams(null)
        } else {
            FinAppDataSource.setStartParams(startParams.deepCopy())
        }

        // Stays null when there are no start params, so setPageVisible gets null rather than an
        // empty JSON string.
        var pageParams: JsonObject? = null
        if (startParams == null) {
            detachPage()
        } else {
            pageParams = buildPageParams(startParams.pageURL, startParams.launchParams, startParams.referrerInfo, false)
        }

        components.setPageVisible(
            pageParams?.toString(),
            false
        )
    }

    /**
     * Returns an object with optional path, query and referrerInfo keys. A blank URL detaches the
     * page instead of launching one.
     */
    private fun buildPageParams(
        pageUrl: String?,
        launchParams: String?,
        referrerInfo: JsonElement?,
        isReLaunch: Boolean
    ): JsonObject {
        val pageParams = JsonObject()
        if (pageUrl.isNullOrBlank()) {
            detachPage()
        } else {
            var path = pageUrl
            // The URL is normalised: /pages/index becomes pages/index.html, which is sent as url,
            // while the path property keeps pages/index.
            if (path.startsWith("/")) {
                path = path.substring(1)
            }
            if (!path.endsWith(".html")) {
                path += ".html"
            }
            pageParams.addProperty("path", path.removeSuffix(".html"))
            val params = JsonObject()
            params.addProperty("url", path)
            if (isReLaunch) {
                invokeService("reLaunch", params.toString(), null)
            } else {
                invokeService("appLaunch", params.toString(), null)
            }
            // The back-to-home control shows only when the launched page is not the root path.
            appConfig.setShowBackToHomePage(!appConfig.isRootPath(path))
        }
        if (!launchParams.isNullOrBlank()) {
            val query = JsonObject()
            launchParams.split("&").forEach {
                val index = it.indexOf("=")
                // Each pair is split at its first =, and pairs with an empty key or value are
                // dropped: a=1&b=&=c&d=x=y gives {a:1, d:x=y}. Values stay undecoded strings, and
                // a repeated key keeps its last value.
                if (index > 0 && index < it.length - 1) {
                    query.addProperty(
                        it.substring(0, index),
                        it.substring(index + 1)
                    )
                }
            }
            pageParams.add("query", query)
        }
        if (referrerInfo != null) {
            pageParams.add("referrerInfo", referrerInfo)
        }
        return pageParams
    }

    private fun reportPageState(path: String?) {
        pageManager?.setPageVisible(false)
        val pageCore = finAppletContainer.getPageManager()?.currentPageView?.currentPageCore
        val error = pageCore?.error
        // Hides the page. If the current page core holds an error, that error is reported.
        // Otherwise the page continues as a hot start, with a null path passed as an empty string.
        if (pageCore == null || error == null) {
            stateManager.startPage("hot_start", path ?: "")
        } else {
            stateManager.reportPageError(pageCore, error)
        }
    }

    private fun invokeService(api: String, params: String?, callback: ICallback?) {
        finAppletContainer.onPageEvent(callback, api, params)
    }

    private fun detachPage() {
        pageManager?.detachFrom(components)
    }

    private fun hideLoadingLayout() {
        loadingPage.loadingLayout.visibility = View.GONE
    }

    private fun hideFailureLayout() {
        loadingPage.failureLayout.visibility = View.GONE
    }

    private fun hideToolbar() {
        navigationBar.visibility = View.GONE
    }
}
