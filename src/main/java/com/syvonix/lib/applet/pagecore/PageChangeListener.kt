/*
 * Watches layout changes of the home activity to find which page is on top of the applet
 * container, and reports a hide for the previous page and a show for the new one when it changes.
 * onLayoutChange reads the current page from the page manager and compares it with the one stored
 * in currentPageCore. Only when they differ does it call notifyPageHide on the old page and then
 * notifyPageShow on the new one. Both notify methods toggle the page's WebRTC layout. Inside the
 * block given to FinAppDataSource.runIfRelease, they send app info and a timestamp through
 * invokeAidlServerApi.
 */
package com.syvonix.lib.applet.pagecore

import android.view.View
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class PageChangeListener(private val activity: FinAppHomeActivity) : View.OnLayoutChangeListener {

    /**
     * Page last reported as shown; it is null until a layout pass first finds a page, so the first
     * change sends only a show event.
     */
    private var currentPageCore: PageView? = null
    private val appletContainer
        get() = activity.finAppletContainer


    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {

        val newPageCore = appletContainer.getPageManager()?.appletPageView?.currentPageCore
        if (newPageCore == null) {
            FinAppTrace.d(TAG, "onLayoutChange pageCore is null")
            return
        }

        FinAppTrace.d(TAG, "onLayoutChange pageCore pageId : ${newPageCore.pageWebView.viewId} & pagePath : ${newPageCore.path}")

        // Relayouts that keep the same page on top send nothing, so repeated layout passes don't
        // record duplicate show events.
        if (isSamePage(currentPageCore, newPageCore)) {
            FinAppTrace.d(TAG, "onLayoutChange isSamePage")
            return
        }

        // The old page's hide is sent before the field is replaced, so it always comes before the
        // new page's show.
        currentPageCore?.let { notifyPageHide(it) }

        currentPageCore = newPageCore

        notifyPageShow(newPageCore)
    }

    private fun isSamePage(currentPageCore: PageView?, newPageCore: PageView?): Boolean {
        return when {
            currentPageCore == null && newPageCore == null -> false
            currentPageCore == null -> false
            newPageCore == null -> false
            // Two pages count as the same only when both path and web view id match; the same path
            // in a different web view counts as a new page.
            currentPageCore.path == newPageCore.path && currentPageCore.pageWebView.viewId == newPageCore.pageWebView.viewId -> true
            else -> false
        }
    }

    private fun notifyPageShow(pageCore: PageView) {

        val pageId = pageCore.pageWebView.viewId
        val pagePath = pageCore.path
        FinAppTrace.d(TAG, "onPageShow pageId : $pageId & pagePath : $pagePath")

        // The WebRTC layout is shown for the page coming on top and hidden again in notifyPageHide
        // when that page leaves.
        pageCore.showWebRTCLayout()
        FinAppDataSource.runIfRelease {
            activity.invokeAidlServerApi("recordPageShowEvent") {
                try {
                    val finAppInfo = activity.mFinAppInfo
                    // Null app id, version and framework version are sent as empty strings, and
                    // the page id is sent as text.
                    it.recordPageShowEvent(
                        finAppInfo.appId ?: "",
                        finAppInfo.appVersion ?: "",
                        finAppInfo.sequence.orZero().toInt(),
                        finAppInfo.isGrayVersion,
                        finAppInfo.frameworkVersion ?: "",
                        finAppInfo.groupId,
                        appletContainer.finStoreConfig.apiServer,
                        pageId.toString(),
                        pagePath,
                        System.currentTimeMillis()
                    )
                } catch (e: Exception) {
                    // A failed record call is only printed, so tracking of page changes goes on.
                    e.printStackTrace()
                }
                null
            }
        }
    }

    private fun notifyPageHide(pageView: PageView) {
        val pageId = pageView.pageWebView.viewId
        val pagePath = pageView.path
        FinAppTrace.d(TAG, "onPageHide pageId : $pageId & pagePath : $pagePath")

        pageView.hideWebRTCLayout()
        FinAppDataSource.runIfRelease {
            activity.invokeAidlServerApi("recordPageHideEvent") {
                try {
                    val finAppInfo = activity.mFinAppInfo
                    it.recordPageHideEvent(
                        finAppInfo.appId ?: "",
                        finAppInfo.appVersion ?: "",
                        finAppInfo.sequence.orZero().toInt(),
                        finAppInfo.isGrayVersion,
                        finAppInfo.frameworkVersion ?: "",
                        finAppInfo.groupId,
                        appletContainer.finStoreConfig.apiServer,
                        pageId.toString(),
                        pagePath,
                        System.currentTimeMillis()
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    companion object {
        private const val TAG = "OnPageChangeListener"
    }
}
