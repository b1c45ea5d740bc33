/*
 * Builds the payloads for two more-menu actions of a FinAppHomeActivity: sharing the current page
 * and opening feedback. shareAppMessage gathers the app's title, description and thumbnail plus
 * the current page's path and web view id into a JSON object and passes it to the activity's
 * subscribeHandler as an "onShareAppMessage" event. openFeedback collects app and device details,
 * offers them to an optional callback as a Bundle, and unless that callback returns true opens a
 * web feedback page whose query string carries the same values. Both read activity.mFinAppInfo,
 * and openFeedback also reads the API server from FinAppDataSource.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.URLUtil
import com.syvonix.lib.applet.extensions.screen.isVisible
import com.syvonix.lib.applet.extensions.screen.orZero
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject

object MoreMenuHelper {

    fun shareAppMessage(
        activity: FinAppHomeActivity,
        path: String? = null,
        webViewId: Int? = null,
        webViewUrl: String? = null,
        from: String = "menu"
    ) {
        val finAppInfo = activity.mFinAppInfo
        // An explicit path wins, then the current page's path, then an empty string when there is
        // no current page.
        val realPath = path ?: activity.currentPage?.pagePath ?: ""
        // An explicit id wins; otherwise the current page's id goes through orZero, so a missing
        // page yields no null here.
        val realWebViewId = webViewId ?: activity.currentPage?.webViewId.orZero()
        val data = JSONObject().apply {
            put("title", finAppInfo.appTitle ?: "")
            put("desc", finAppInfo.appDescription ?: "")
            put("imageUrl", finAppInfo.appThumbnail ?: "")
            // Strip the file extension from the page path
            var end = realPath.lastIndexOf('.')
            if (end < 0) {
                end = realPath.length
            }
            // For example, "pages/home/index.html" becomes "pages/home/index"; a path with no dot
            // is kept whole.
            put("path", realPath.substring(0, end))
            put("from", from)
            // A URL is taken from the HTML layout only while that layout is visible, so a hidden
            // web layout adds nothing.
            val realWebViewUrl = webViewUrl ?: activity.currentPage?.currentPageCore?.htmlWebLayout?.takeIf {
                it.isVisible()
            }?.url
            // isNetworkUrl is true only for http and https URLs and false for null, so the
            // "webViewUrl" key is left out otherwise.
            if (URLUtil.isNetworkUrl(realWebViewUrl)) {
                put("webViewUrl", realWebViewUrl)
            }
        }
        activity.subscribeHandler("onShareAppMessage", data.toString(), realWebViewId, null)
    }

    fun openFeedback(activity: FinAppHomeActivity,
                     function: ((bundle: Bundle) -> Boolean)? = null) {

        val finAppInfo = activity.mFinAppInfo
        val apiServer = FinAppDataSource.getFinAppInfo().finStoreConfig.apiServer
        val appName = AppUtils.getAppName(activity)
        val appVersion = finAppInfo.appVersion
        val sdkVersion = "2.36.3"
        val sysType = getAndroidSystemVersion()
        val deviceBrand = Build.BRAND
        val deviceModel = Build.MODEL
        // Only the part after the last slash is sent, so "a/b/logo.png" gives "logo.png", a value
        // without a slash is kept whole, and a null avatar stays null.
        val appLogo = finAppInfo.appAvatar?.substringAfterLast("/")

        if (function != null) {

            val params = Bundle().apply {
                putString("appName", appName)
                putString("appVersion", appVersion)
                putString("sdkVersion", sdkVersion)
                putString("sysType", sysType)
                putString("deviceBrand", deviceBrand)
                putString("deviceModel", deviceModel)
                putString("appLogo", appLogo)
            }

            // The callback may handle the feedback itself; skip the built-in page then
            if (function.invoke(params)) {
                return
            }
        }

        // Each value except sdkVersion is Uri.encode'd, and null values become empty parameters
        // rather than the text "null".
        val feedbackUrl = buildString {
            append(apiServer)
            append("/mop/scattered-page/#/feedback?")
            append("appId=")
            append(Uri.encode(finAppInfo.appId.orEmpty()))
            append("&appName=")
            append(Uri.encode(finAppInfo.appTitle.orEmpty()))
            append("&bindName=")
            append(Uri.encode(appName.orEmpty()))
            append("&appVersion=")
            append(Uri.encode(appVersion.orEmpty()))
            append("&sdkVersion=")
            append(sdkVersion)
            append("&sysType=")
            append(Uri.encode(sysType.orEmpty()))
            append("&deviceBrand=")
            append(Uri.encode(deviceBrand.orEmpty()))
            append("&deviceModel=")
            append(Uri.encode(deviceModel.orEmpty()))
            append("&appLogo=")
            append(Uri.encode(appLogo.orEmpty()))
        }

        WebViewActivity.start(
            context = activity,
            url = feedbackUrl,
            title = activity.getString(R.string.fin_applet_more_menu_feedback_and_complaint),
            h5ParamsPathOnCloseClicked = "close"
        )
    }
}
