/*
 * Applies tab-bar calls from the applet to the native tab bar of the current page: badges, red
 * dots, visibility, colors and the text and icons of each item. invoke looks up the current page
 * view and its app config, and it refuses every call with an errMsg when the app uses a custom tab
 * bar. Otherwise it dispatches by event name. Calls that take an index go through runForTabIndex,
 * which checks the index before it applies the change and completes the callback.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.pagecore.AppletPageView
import org.json.JSONObject

class TabBarApi constructor(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    override fun apis(): Array<String> {
        return arrayOf(
            "setTabBarBadge",
            "removeTabBarBadge",
            "showTabBarRedDot",
            "hideTabBarRedDot",
            "showTabBar",
            "hideTabBar",
            "setTabBarStyle",
            "setTabBarItem"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The page is read once here and reused by the dispatch below. If the page or its config
        // is null, the custom-tab-bar check is skipped and the call goes ahead.
        val page = activity.finAppletContainer.getPageManager()?.getCurrentPageView()
        val appConfig = page?.getAppConfig()

        if (page != null && appConfig != null && appConfig.isCustomTabBar) {
            callback.onFail(JSONObject().put("errMsg", "custom TabBar"))
            return
        }
        when (event) {
            "setTabBarBadge" -> setTabBarBadge(param, callback)
            "removeTabBarBadge" -> removeTabBarBadge(param, callback)
            "showTabBarRedDot" -> setTabBarRedDot(page, param, callback, true)
            "hideTabBarRedDot" -> setTabBarRedDot(page, param, callback, false)
            "showTabBar" -> setTabBarVisibility(page, param, callback, true)
            "hideTabBar" -> setTabBarVisibility(page, param, callback, false)
            "setTabBarStyle" -> setTabBarStyle(page, param, callback)
            "setTabBarItem" -> setTabBarItem(page, param, callback)
        }
    }

    private fun setTabBarBadge(json: JSONObject, callback: ICallback) {
        runForTabIndex(json, callback) { i ->
            val text = json.optString("text")
            // Goes through the container's current page, not the page read in invoke.
            activity.finAppletContainer.getCurrentPage()?.setTabItemBadge(i, text)
        }
    }

    private fun removeTabBarBadge(json: JSONObject, callback: ICallback) {
        // Passing null as the badge text removes the badge at that index.
        runForTabIndex(json, callback) { i ->
            activity.finAppletContainer.getCurrentPage()?.setTabItemBadge(i, null)
        }
    }

    private fun setTabBarRedDot(
        page: AppletPageView?,
        json: JSONObject,
        callback: ICallback,
        show: Boolean
    ) {
        runForTabIndex(json, callback) { i ->
            page?.setTabItemRedDot(i, show)
        }
    }

    private fun setTabBarVisibility(
        page: AppletPageView?,
        json: JSONObject,
        callback: ICallback,
        show: Boolean
    ) {
        // optBoolean gives false when "animation" is absent.
        page?.setTabBarVisible(show, json.optBoolean("animation"))
        // Success is reported even when page is null and nothing changed.
        callback.onSuccess(null)
    }

    private fun setTabBarStyle(page: AppletPageView?, json: JSONObject, callback: ICallback) {
        // All four style values are sent in one call, each read from its own key.
        page?.updateTabBarItem(
            json.optString("color"),
            json.optString("selectedColor"),
            json.optString("backgroundColor"),
            json.optString("borderStyle")
        )
        callback.onSuccess(null)
    }

    private fun setTabBarItem(page: AppletPageView?, json: JSONObject, callback: ICallback) {
        runForTabIndex(json, callback) { i ->
            page?.updateTabBarItemById(
                i,
                json.optString("text"),
                json.optString("iconPath"),
                json.optString("selectedIconPath")
            )
        }
    }

    // Runs the action for a non-negative "index" and reports success, else fails.
    private fun runForTabIndex(json: JSONObject, callback: ICallback, function: (Int) -> Unit) {

        // A missing "index" fails without running the action.
        if (json.has("index")) {

            // For example, index 2 runs function(2) and then onSuccess, while index -1 fails
            // without calling function.
            val i = json.getInt("index")
            if (i < 0) {
                callback.onFail()
            } else {
                function(i)
                callback.onSuccess(null)
            }
        } else {
            callback.onFail()
        }
    }

    companion object Defaults {


    }

}
