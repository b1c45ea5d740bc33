/*
 * Answers the single bridge call getNonBusinessDomainHtmlParams with a JSON object that describes
 * the applet to a page outside its business domain: a display name, an avatar and the checked
 * business URL. invoke routes the event to getNonBusinessDomainParams, which reads the activity's
 * app info and the data source's domain checker and replies through the callback.
 */
package com.syvonix.lib.applet.api.appinfo

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONException
import org.json.JSONObject

class HtmlParamsApi constructor(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<out String> {
        return arrayOf(
            "getNonBusinessDomainHtmlParams"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getNonBusinessDomainHtmlParams" -> getNonBusinessDomainParams(callback)
        }
    }


    private fun getNonBusinessDomainParams(callback: ICallback) {
        val json = JSONObject()
        try {
            // The title is used unless it is null or blank, so a title of only spaces falls back
            // to appId.
            json.put("appName",
                activity.mFinAppInfo.appTitle?.takeUnless { it.isBlank() } ?: activity.mFinAppInfo.appId)
            json.put("appAvatar", activity.mFinAppInfo.appAvatar)
            // With no domain checker the value is null, and org.json then leaves "url" out of the
            // object.
            json.put("url", FinAppDataSource.getDomainChecker()?.getCheckedUrl("business"))
            callback.onSuccess(json)
        } catch (e: JSONException) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    companion object Defaults {

    }
}
