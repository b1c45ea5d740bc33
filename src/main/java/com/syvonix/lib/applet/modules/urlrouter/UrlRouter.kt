/*
 * Starts an applet from an incoming URL. The URL must begin with the configured router scheme and
 * have an applet/appid/<id> path. Each query parameter is passed to the applet as a string option.
 */
package com.syvonix.lib.applet.modules.urlrouter

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.uniplugins_mopsdk.R

class UrlRouter(private val context: Context) {

    private val scheme: String
        get() = context.getString(R.string.fin_applet_router_url_scheme)

    /**
     * The group captures everything after "applet/appid/", including any query string. That is why
     * route trims the result at the first "?": "applet/appid/abc?x=1" gives "abc".
     */
    private val appIdRegex = Regex("applet/appid/(.*)")

    private fun isRouterUrl(url: String): Boolean {
        return url.startsWith(scheme)
    }

    fun route(url: String) {
        if (!isRouterUrl(url)) {
            return
        }
        val path = url.substringAfter("://")
        if (path.matches(appIdRegex)) {
            val appId = appIdRegex.matchEntire(path)?.groupValues?.get(1)?.substringBefore("?")
            // "applet/appid/" or "applet/appid/?x=1" yields a blank id, so nothing is started.
            if (appId.isNullOrBlank()) {
                return
            }
            val options = mutableMapOf<String, String>()
            val uri = Uri.parse(url)
            uri.queryParameterNames?.run {
                if (size > 0) {
                    forEach { key ->
                        val value = uri.getQueryParameter(key) ?: ""
                        options[key] = value
                    }
                }
            }
            FinAppClient.appletApiManager.startApplet(context, appId, options)
        }
    }

}
