/*
 * Checks an API call against an optional allow-list. With a null list every call passes. Otherwise
 * the api name must be listed, and a listed url that is not blank must equal the call's "url"
 * parameter. Failures come back as false with a localized message.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.rest.model.Api
import org.json.JSONObject

/**
 * Checks that an API is in the allowed list and that its "url" parameter matches the configured url.
 */
class ApiUrlChecker(
    private val apis: List<Api>?
) {

    fun checkUrl(context: Context, apiName: String?, params: JSONObject?): Pair<Boolean, String?> {
        val list = apis ?: return true to null
        val api = list.find { it.apiName == apiName }
        return if (api == null) {
            false to context.getString(R.string.fin_applet_api_name_check_failed)
        } else {
            val url = api.url
            val isValid = when {
                url.isNullOrBlank() -> true
                // optString yields an empty string for a missing key, and null params give null,
                // so either fails whenever a url is configured.
                params?.optString("url") == url -> true
                else -> false
            }
            if (!isValid) {
                false to context.getString(R.string.fin_applet_api_param_url_check_failed)
            } else {
                true to null
            }
        }
    }

}
