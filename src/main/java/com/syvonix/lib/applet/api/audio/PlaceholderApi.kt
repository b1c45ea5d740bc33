/*
 * Registers one name kept in a companion array and returns that same array instance on every
 * apis() call. invoke returns without reading the request or calling the callback.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class PlaceholderApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        private val apiNames = arrayOf(
            ""
        )
    }

    override fun apis(): Array<String> {
        return apiNames
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
    }
}
