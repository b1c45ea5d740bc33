/*
 * Answers the applet's authorize event.
 */
package com.syvonix.lib.applet.api.misc

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class AuthorizeApi(activity: Activity) : BaseApi(activity) {

    companion object {
    }

    override fun apis(): Array<String> = arrayOf(
        "authorize"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "authorize" -> authorize(param, callback)
        }
    }

    /**
     * No check is made: every call succeeds with a null result whatever the param holds, and other
     * event names get no callback at all.
     */
    private fun authorize(param: JSONObject, callback: ICallback) {
        callback.onSuccess(null)
    }
}
