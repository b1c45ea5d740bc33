/*
 * Keeps a pool of PageWebView instances for FinAppHomeActivity. The pool is refilled to three
 * views on construction and on each take, and pages get views from the front of the pool.
 * Preloading of the view HTML stays off until preLoadAllViewHtml enables it and preloads the views
 * already pooled. After that, each newly created view is preloaded as it is built, but only once
 * the package manager reports that subpackages are loaded.
 */
package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FinAppFileUtil
import java.io.File

internal class FinPageWebViewManager(private val activity: FinAppHomeActivity) {

    companion object {
        private const val DEFAULT_WEBVIEW_POOL_SIZE = 3
    }

    private val finPageWebViews by lazy { mutableListOf<PageWebView>() }
    /**
     * Only ever set to true, by preLoadAllViewHtml; once enabled, it stays on for this manager.
     */
    private var preLoadEnabled = false

    init {
        ensurePoolSize()
    }

    // Keeps a pool of ready web views so a page can take one without waiting
    private fun ensurePoolSize() {
        // With one view left, remainder is 2 and two views are created; a full or larger pool adds
        // nothing.
        val remainder = DEFAULT_WEBVIEW_POOL_SIZE - finPageWebViews.size
        if (remainder > 0) {
            for (i in 0 until remainder) {
                finPageWebViews.add(createWebView())
            }
        }
    }

    private fun createWebView(): PageWebView {
        return PageWebView(activity).also {
            preLoadViewHtml(it)
        }
    }

    private fun preLoadViewHtml(webView: PageWebView) {
        if (!preLoadEnabled) {
            FinAppTrace.d(
                "WebViewManager",
                "preLoadViewHtml canPreLoadViewHtmlWhenSubPackagesLoad : $preLoadEnabled"
            )
            return
        }

        if (!FinAppDataSource.packageManager.isSubpackagesLoad) {
            FinAppTrace.d(
                "WebViewManager",
                "preLoadViewHtml isSubpackagesLoad : ${FinAppDataSource.packageManager.isSubpackagesLoad}"
            )
            return
        }

        webView.preLoadViewHtml(getViewHtmlFile())
    }

    /**
     * The source directory is identified by the store name, framework version and app id of the
     * current app info.
     */
    private fun getViewHtmlFile(): File {
        val finAppInfo: FinAppInfo = FinAppDataSource.getFinAppInfo()
        return FinAppFileUtil.getSourceDir(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId
        )
    }

    fun takeFinPageWebView(): PageWebView {
        // Refilling first guarantees the list is non-empty, so removeAt(0) cannot fail; the pool
        // then holds two views until the next take.
        ensurePoolSize()
        val webView = finPageWebViews.removeAt(0)
        FinAppTrace.d(
            "WebViewManager",
            "removeFinPageWebView isViewHtmlPreLoadedWhenSubPackagesLoad : ${webView.isViewHtmlPreLoaded()}"
        )
        return webView
    }

    fun preLoadAllViewHtml() {
        FinAppTrace.d("WebViewManager", "preLoadViewHtmlWhenSubPackagesLoad")
        preLoadEnabled = true
        finPageWebViews.forEach {
            preLoadViewHtml(it)
        }
    }

}
