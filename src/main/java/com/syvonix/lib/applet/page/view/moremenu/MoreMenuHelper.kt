/*
 * Runs the applet's "more" menu actions for the home activity. Each public Context overload either
 * casts the Context to FinAppHomeActivity and calls an internal overload, or starts an activity.
 * Forward and custom-menu actions build a JSON payload from the applet info and the current page,
 * then push it to the page through subscribeHandler. checkMenus sends menu ids the same way and
 * adjusts the page's reply before passing it on. The debug toggle writes AppletDebugStore, shows a
 * toast, then finishes the running applet over AIDL after a delay.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.webkit.URLUtil
import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ui.DensityUtils
import com.syvonix.lib.applet.ui.IntentUtils
import com.syvonix.lib.applet.ui.ToastUtils
import com.syvonix.lib.applet.ui.ViewUtils
import com.syvonix.lib.applet.debug.AppletDebugStore
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every Context overload that casts to FinAppHomeActivity throws ClassCastException when given any
 * other Context.
 */
object MoreMenuHelper {

    private const val TAG = "MoreMenuHelper"

    /**
     * Has the same text as the JSON key written in miniProgramTypeMenuItemClick when a callback id
     * is given.
     */
    const val KET_MINI_PROGRAM_TYPE_MENU_DATA_CALLBACK_ID = "miniProgramTypeMenuDataCallbackId"

    /**
     * 转发
     */
    @JvmStatic
    @JvmName("invokeForwardMenuAction")
    fun invokeForwardMenuAction(context: Context) =
        invokeForwardMenuAction(context as FinAppHomeActivity)

    /**
     * 跳转反馈与投诉页面
     */
    @JvmStatic
    @JvmName("goToFeedbackPage")
    fun goToFeedbackPage(context: Context) =
        goToFeedbackPage(context as FinAppHomeActivity, null)

    /**
     * 跳转关于小程序页面
     */
    @JvmStatic
    @JvmName("goToAboutPage")
    fun goToAboutPage(context: Context) =
        context.startActivity(
            IntentUtils.createIntent(context, AboutAppletActivity::class.java)
        )

    /**
     * 跳转设置页面
     */
    @JvmStatic
    @JvmName("goToSettingPage")
    fun goToSettingPage(context: Context) =
        context.startActivity(
            IntentUtils.createIntent(context, AppletScopeSettingActivity::class.java)
        )

    /**
     * 设置启用调试模式
     */
    @JvmStatic
    @JvmName("setEnableAppletDebug")
    fun setEnableAppletDebug(
        context: Context,
        enableAppletDebug: Boolean
    ) = setEnableAppletDebug(context as FinAppHomeActivity, enableAppletDebug)

    /**
     * 查询启用调试模式
     */
    @JvmStatic
    @JvmName("isEnableAppletDebug")
    fun isEnableAppletDebug(
        context: Context
    ) = isEnableAppletDebug(context as FinAppHomeActivity)

    /**
     * 获取自定义按钮的点击回调菜单数据
     */
    @JvmStatic
    @JvmName("getMiniProgramTypeMenuData")
    fun getMiniProgramTypeMenuData(
        context: Context,
        menuId: String?,
        callback: (String, String, String, String, Bitmap?) -> Unit
    ) {
        // The id is the callback's hash code, so registering the same callback instance again
        // replaces its earlier entry in the map.
        val miniProgramTypeMenuDataCallbackId = callback.hashCode().toString()
        miniProgramTypeMenuDataCallbacks[miniProgramTypeMenuDataCallbackId] = callback
        // The id travels inside the "onMenuButtonList" payload, so the page's reply can be matched
        // back to the callback stored above.
        miniProgramTypeMenuItemClick(
            activity = context as FinAppHomeActivity,
            menuId = menuId,
            miniProgramTypeMenuDataCallbackId = miniProgramTypeMenuDataCallbackId
        )
    }

    /**
     * 判断自定义按钮是否定义了自定义菜单回调或者列表菜单
     */
    @JvmStatic
    @JvmName("checkMenus")
    fun checkMenus(context: Context, menuIds: List<String>, callback: (JSONArray) -> Unit) =
        checkMenus(context as FinAppHomeActivity, null, menuIds, callback)

    /**
     * 转发
     * @param activity 小程序主页面 Activity
     * @param from 转发来源
     */
    internal fun invokeForwardMenuAction(
        activity: FinAppHomeActivity,
        pagePath: String? = null,
        pageWebViewId: Int? = null,
        htmlWebViewUrl: String? = null,
        from: String = "menu"
    ) {
        val appletInfo = activity.mFinAppInfo

        // An explicit path wins, then the current page's path; with no current page the path is
        // empty.
        val path = pagePath ?: activity.currentPage?.pagePath ?: ""
        // An explicit id wins; otherwise the current page's webViewId is passed through
        // DensityUtils.orZero and converted to Int.
        val webViewId = pageWebViewId ?: DensityUtils.orZero(activity.currentPage?.webViewId).toInt()

        val content = JSONObject()
        content.put("title", appletInfo.appTitle ?: "")
        content.put("desc", appletInfo.appDescription ?: "")
        content.put("imageUrl", appletInfo.appThumbnail ?: "")
        // Strips the text from the last dot onward, e.g. "pages/index/index.html" becomes
        // "pages/index/index"; a path with no dot, or an empty path, is kept whole.
        val end = path.lastIndexOf('.').let { if (it >= 0) it else path.length }
        content.put("path", path.substring(0, end))
        content.put("from", from)

        // 优先使用指定的 htmlWebViewUrl，否则取当前页面中可见的 H5 页面 url
        val webViewUrl = when {
            // A given htmlWebViewUrl is used even if the H5 layout is hidden; it must still pass
            // the network URL check below.
            htmlWebViewUrl != null -> htmlWebViewUrl
            else -> activity.currentPage?.currentPageCore?.run {
                htmlWebLayout?.takeIf { ViewUtils.isVisible(it) }?.getUrl()
            }
        }
        // URLUtil.isNetworkUrl is false for null and for any scheme other than http or https, so
        // the "webViewUrl" key is then left out.
        if (URLUtil.isNetworkUrl(webViewUrl)) {
            content.put("webViewUrl", webViewUrl)
        }

        // No callback is passed, so nothing comes back from the page for a share.
        activity.subscribeHandler(
            "onShareAppMessage",
            content.toString(),
            webViewId,
            null
        )
    }

    /**
     * 重启小程序
     */
    internal fun restartApplet(activity: FinAppHomeActivity) {
        activity.finAppletContainer.restartSelf()
    }

    /**
     * 跳转反馈与投诉页面
     */
    internal fun goToFeedbackPage(
        activity: FinAppHomeActivity,
        block: ((Bundle) -> Boolean)? = null
    ) {
        val appletInfo = activity.mFinAppInfo

        // The server comes from the global AppletHolder info, not from this activity's applet
        // info.
        val apiServer = AppletHolder.finAppInfo.finStoreConfig.apiServer
        val appId = appletInfo.appId
        val appName = AppUtils.getAppName(activity)
        val appTitle = appletInfo.appTitle
        val appAvatar = appletInfo.appAvatar
        val appVersion = appletInfo.appVersion
        val sdkVersion = "2.38.3"
        val androidSystemVersion = getAndroidSystemVersion()
        val deviceBrand = android.os.Build.BRAND
        val deviceModel = android.os.Build.MODEL
        // Keeps only the last path segment of the avatar, e.g. ".../img/logo.png" gives
        // "logo.png"; a null avatar gives null.
        val appLogo = appAvatar?.substringAfterLast("/")

        // A block that returns true has handled feedback itself and the web page is not opened;
        // false falls through to it. The Bundle carries no appId or applet title.
        block?.let { block ->
            val data = Bundle()
            data.putString("appName", appName)
            data.putString("appVersion", appVersion)
            data.putString("sdkVersion", sdkVersion)
            data.putString("sysType", androidSystemVersion)
            data.putString("deviceBrand", deviceBrand)
            data.putString("deviceModel", deviceModel)
            data.putString("appLogo", appLogo)
            if (block(data)) return
        }

        // The applet title, app name, device model and avatar are URL encoded; no avatar is sent empty.
        val url = "${apiServer}/mop/scattered-page/#/feedback" +
            "?appId=${appId}" +
            "&appName=${Uri.encode(appTitle)}" +
            "&bindName=${Uri.encode(appName)}" +
            "&appVersion=${appVersion}" +
            "&sdkVersion=${sdkVersion}" +
            "&sysType=${androidSystemVersion}" +
            "&deviceBrand=${deviceBrand}" +
            "&deviceModel=${Uri.encode(deviceModel)}" +
            "&appLogo=${Uri.encode(appLogo.orEmpty())}"

        // Opens the feedback URL with the localized feedback title.
        WebViewActivity.start(
            activity,
            url,
            activity.getString(R.string.fin_applet_more_menu_feedback_and_complaint),
            "close"
        )
    }

    /**
     * 设置启用调试模式
     */
    internal fun setEnableAppletDebug(
        activity: FinAppHomeActivity,
        enableAppletDebug: Boolean
    ) {
        // When the host config already enables debugging, this toggle does nothing.
        if (AppletHolder.finAppConfig.enableAppletDebug == true) return

        val appletInfo = activity.mFinAppInfo
        val appId = appletInfo.appId ?: ""

        val appletDebugStore = AppletDebugStore(activity, appId)
        val enableAppletDebugInStore = appletDebugStore.isEnabled()
        // Asking for the state already stored does nothing: no toast and no restart.
        if (enableAppletDebug == enableAppletDebugInStore) return

        appletDebugStore.setEnabled(enableAppletDebug)

        // The store is read back after the write, so the toast reflects what was actually saved.
        if (appletDebugStore.isEnabled())
            ToastUtils.showToast(activity, activity.getString(R.string.fin_applet_debug_mode, "启用"))
        else
            ToastUtils.showToast(activity, activity.getString(R.string.fin_applet_debug_mode, "关闭"))

        // Finishing runs 1500 ms later on the main handler, so the activity reference is held
        // until then.
        ThreadUtils.getMainHandler().postDelayed(
            FinishAppletTask(activity, appId),
            1500
        )
    }

    /**
     * 查询启用调试模式
     */
    internal fun isEnableAppletDebug(
        activity: FinAppHomeActivity
    ): Boolean {
        val appletInfo = activity.mFinAppInfo
        val appletDebugStore = AppletDebugStore(activity, appletInfo.appId ?: "")
        return appletDebugStore.isEnabled()
    }

    /**
     * Asks the AIDL server to finish the applet with this appId; a RemoteException is only
     * printed.
     */
    private class FinishAppletTask(
        private val activity: FinAppHomeActivity,
        private val appId: String
    ) : Runnable {
        override fun run() {
            activity.invokeAidlServerApi("finishRunningApplet") {
                try {
                    it.finishRunningApplet(appId)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 获取自定义按钮的点击回调菜单数据
     */
    internal fun miniProgramTypeMenuItemClick(
        activity: FinAppHomeActivity,
        menuId: String? = null,
        pagePath: String? = null,
        pageWebViewId: Int? = null,
        htmlWebViewUrl: String? = null,
        from: String = "menu",
        miniProgramTypeMenuDataCallbackId: String? = null
    ) {
        val appletInfo = activity.mFinAppInfo

        // Path, webViewId, path trimming and webViewUrl follow the same rules as
        // invokeForwardMenuAction, plus a menuId that defaults to empty.
        val path = pagePath ?: activity.currentPage?.pagePath ?: ""
        val webViewId = pageWebViewId ?: DensityUtils.orZero(activity.currentPage?.webViewId).toInt()

        val content = JSONObject()
        content.put("menuId", menuId ?: "")
        content.put("title", appletInfo.appTitle ?: "")
        content.put("desc", appletInfo.appDescription ?: "")
        content.put("imageUrl", appletInfo.appThumbnail ?: "")
        val end = path.lastIndexOf('.').let { if (it >= 0) it else path.length }
        content.put("path", path.substring(0, end))
        content.put("from", from)

        val webViewUrl = when {
            htmlWebViewUrl != null -> htmlWebViewUrl
            else -> activity.currentPage?.currentPageCore?.run {
                htmlWebLayout?.takeIf { ViewUtils.isVisible(it) }?.getUrl()
            }
        }
        if (URLUtil.isNetworkUrl(webViewUrl)) {
            content.put("webViewUrl", webViewUrl)
        }

        // Without an id the page gets no way to answer a stored callback.
        if (miniProgramTypeMenuDataCallbackId != null) {
            content.put("miniProgramTypeMenuDataCallbackId", miniProgramTypeMenuDataCallbackId)
        }
        // Uses the same event name as checkMenus, but sends a single "menuId" instead of "menuIds"
        // and passes no callback.
        activity.subscribeHandler(
            "onMenuButtonList",
            content.toString(),
            webViewId,
            null
        )
    }

    /**
     * 判断自定义按钮是否定义了自定义菜单回调或者列表菜单
     */
    internal fun checkMenus(
        activity: FinAppHomeActivity,
        pageWebViewId: Int?,
        menuIds: List<String>,
        callback: (JSONArray) -> Unit
    ) {
        // An empty menuIds list is sent as an empty array.
        val content = JSONObject().put("menuIds", JSONArray(menuIds))
        val webViewId = pageWebViewId ?: DensityUtils.orZero(activity.currentPage?.webViewId).toInt()
        activity.subscribeHandler(
            "onMenuButtonList",
            content.toString(),
            webViewId,
            MenuCheckCallback(activity, callback)
        )
    }

    private class MenuCheckCallback(
        private val activity: FinAppHomeActivity,
        private val callback: (JSONArray) -> Unit
    ) : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            // A null reply reaches the callback as an empty array.
            if (value != null) {
                // Read once before the loop; a null page or a null flag leaves every share entry's
                // value as the page sent it.
                val moreMenuShown = activity.currentPage?.moreMenuShown
                // The org.json constructor throws JSONException if the reply is not a JSON array,
                // and nothing here catches it.
                val jsonArray = JSONArray(value)
                // With zero entries the range is empty and the loop is skipped.
                for (i in 0..jsonArray.length() - 1) {
                    // An entry that is not an object gives null and is left untouched.
                    val payload = jsonArray.optJSONObject(i)
                    val eventName = payload?.optString("eventName")
                    // onShareAppMessage 的 value 以当前页面的状态为准
                    if ("onShareAppMessage" == eventName) {
                        if (moreMenuShown == true) {
                            payload?.put("value", true)
                        } else if (moreMenuShown == false) {
                            payload?.put("value", false)
                        }
                    }
                }
                // The callback receives the same array, with the share entries changed in place.
                callback(jsonArray)
            } else {
                callback(JSONArray())
            }
        }
    }
}
