/*
 * Answers the bridge event getNonBusinessDomainHtmlParams: invoke routes it to fetchDomainParams.
 * That method fills a JSON object with the current applet's name, avatar and checked URL and
 * reports success. If a JSON error occurs, it reports failure instead.
 */
package com.syvonix.lib.applet.api.domainparams

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONException
import org.json.JSONObject

class DomainHtmlParamsApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    private fun fetchDomainParams(callback: ICallback) {
        val data = JSONObject()
        try {
            activity.mFinAppInfo.apply {
                // A null or blank title falls back to the app id, so appName is filled even for
                // untitled applets.
                data.put("appName", if (appTitle.isNullOrBlank()) appId else appTitle)
                data.put("appAvatar", appAvatar)
                // With no domain checker the value is null, and org.json's put then leaves "url"
                // out of the object.
                data.put("url", AppletHolder.getDomainChecker()?.getCheckedUrl("business"))
            }

            callback.onSuccess(data)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "getNonBusinessDomainHtmlParams"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getNonBusinessDomainHtmlParams" -> {
                fetchDomainParams(callback)
            }
        }
    }
}
