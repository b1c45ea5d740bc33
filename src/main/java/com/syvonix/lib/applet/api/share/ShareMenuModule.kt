/*
 * Handles showShareMenu and hideShareMenu by building a list of requested menus from the optional
 * menus array in the param. Only shareAppMessage and shareTimeline are kept. The handler then
 * shows or hides the forward menu on the activity's current page and reports success with a null
 * result.
 */
package com.syvonix.lib.applet.api.share

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.ext.screen.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class ShareMenuModule(activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        private const val API_SHOW_SHARE_MENU = "showShareMenu"
        private const val API_HIDE_SHARE_MENU = "hideShareMenu"
        private const val K_MENUS = "menus"
        private const val SHARE_APP_MESSAGE = "shareAppMessage"
        private const val SHARE_TIME_LINE = "shareTimeline"
    }

    private val activity: FinAppHomeActivity = activity

    override fun apis(): Array<String> {
        return arrayOf(API_SHOW_SHARE_MENU, API_HIDE_SHARE_MENU)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_SHOW_SHARE_MENU -> showShareMenu(param, callback)
            API_HIDE_SHARE_MENU -> hideShareMenu(param, callback)
        }
    }

    private fun showShareMenu(param: JSONObject, callback: ICallback) {
        // Without a non-empty menus array, the request defaults to shareAppMessage alone, so the
        // forward menu is shown by default.
        val menus = arrayListOf(SHARE_APP_MESSAGE)
        if (!param.isEmpty()) {
            param.optJSONArray(K_MENUS)?.let { json ->
                if (json.length() > 0) {
                    // A non-empty array replaces the default entirely and drops unrecognized
                    // strings, so ["foo"] leaves the list empty.
                    menus.clear()
                    for (i in 0 until json.length()) {
                        json.optString(i)?.let { menu ->
                            when (menu) {
                                SHARE_APP_MESSAGE, SHARE_TIME_LINE -> {
                                    menus.add(menu)
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        // Either recognized menu is enough to show the one forward menu. With the empty list from
        // ["foo"], nothing is shown, yet success is still reported. A null currentPage also skips
        // the call.
        if (menus.contains(SHARE_APP_MESSAGE) || menus.contains(SHARE_TIME_LINE)) {
            activity.currentPage?.showForwardMenu()
        }

        callback.onSuccess(null)
    }

    private fun hideShareMenu(param: JSONObject, callback: ICallback) {
        // Hiding defaults to both menus when the param carries no menus array with entries.
        val menus = arrayListOf(SHARE_APP_MESSAGE, SHARE_TIME_LINE)
        if (!param.isEmpty()) {
            param.optJSONArray(K_MENUS)?.let { json ->
                if (json.length() > 0) {
                    menus.clear()
                    for (i in 0 until json.length()) {
                        json.optString(i)?.let { menu ->
                            when (menu) {
                                SHARE_APP_MESSAGE, SHARE_TIME_LINE -> {
                                    menus.add(menu)
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
            }
        }

        // no known menu given: hide both
        if (!menus.contains(SHARE_APP_MESSAGE) && !menus.contains(SHARE_TIME_LINE)) {
            menus.add(SHARE_APP_MESSAGE)
            menus.add(SHARE_TIME_LINE)
        }

        // Only shareAppMessage triggers the hide, so ["shareTimeline"] alone leaves the forward
        // menu as it was. ["foo"] was refilled with both names above and does hide it.
        if (menus.contains(SHARE_APP_MESSAGE)) {
            activity.currentPage?.hideForwardMenu()
        }

        callback.onSuccess(null)
    }
}
