/*
 * Exposes the single bridge event "authorize". Its handler ignores the parameters and reports
 * success with no result data.
 */
package com.syvonix.lib.applet.api.apm

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class AuthorizeApi(mActivity: Activity) : BaseApi(mActivity) {

    companion object {}

    override fun apis(): Array<String> {

        return arrayOf(
                "authorize"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "authorize" -> {
                authorize(param, callback)
            }
        }
    }

    private fun authorize(param: JSONObject, callback: ICallback) {
       // Nothing in param is read, and the callback receives onSuccess(null), so the caller gets
       // no authorization data back.
       callback.onSuccess(null)
    }

}
