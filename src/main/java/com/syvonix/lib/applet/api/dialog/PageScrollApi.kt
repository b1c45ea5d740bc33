/*
 * Scrolls the activity's current page to a vertical offset given in dp for the pageScrollTo call.
 * invoke routes the event to handlePageScrollTo, which converts scrollTop to pixels and passes it
 * to the page along with duration.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class PageScrollApi constructor(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    override fun apis(): Array<out String> {
        return arrayOf("pageScrollTo")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "pageScrollTo" -> handlePageScrollTo(param, callback)
        }
    }

    private fun handlePageScrollTo(json: JSONObject, callback: ICallback) {
        // An empty object fails, but any non-empty one goes on, even without scrollTop.
        if (json.length() < 1) {
            callback.onFail()
            return
        }
        // optInt gives 0 for a missing key, so {"duration": 300} scrolls to the top.
        val scrollTop = activity.dipToPixel(json.optInt("scrollTop"))
        val duration = json.optInt("duration")
        activity.currentPage?.scrollPageTo(scrollTop, duration)
        // Success is reported even when there is no current page and nothing scrolled.
        callback.onSuccess(null)
    }

    companion object Defaults {


    }
}
