/*
 * Rewrites each outgoing request from a store config sent as JSON in the
 * fin-applet-store-config-json header. The header is dropped and common headers are added, with
 * the config's sdkKey, fingerprint and cryptType when it parses. The target moves to the config's
 * apmServer for APM report paths or to its apiServer otherwise, and a lang header is set. Failed
 * responses to non-APM calls are recorded through eventRecorder.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ext.screen.addCommonHeaders
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.getResponseError
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.Locale

class StoreConfigInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val reqBuilder = originalRequest.newBuilder()
        val storeConfigJson = originalRequest.header("fin-applet-store-config-json")
        // Gson yields null for a missing header and throws on malformed JSON, and both cases leave
        // only the default common headers.
        val finStoreConfig: FinStoreConfig? = try {
            gSon.fromJson(storeConfigJson, FinStoreConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // Removed on every path, before any branch adds headers.
        reqBuilder.removeHeader("fin-applet-store-config-json")
        val request = if (finStoreConfig == null) {
            reqBuilder.addCommonHeaders()
        } else {
            // choose server by sub path name
            val url = originalRequest.url()
            val serverUrl = if (url.encodedPath().contains("runtime/data-report/apm/private")) {
                finStoreConfig.apmServer
            } else {
                finStoreConfig.apiServer
            }
            val apiServerUrl = HttpUrl.parse(serverUrl)
            if (apiServerUrl == null) {
                reqBuilder.addCommonHeaders(
                    finStoreConfig.sdkKey,
                    finStoreConfig.fingerprint,
                    finStoreConfig.cryptType
                )
            } else {
                // Only scheme, host and port come from the server URL. The request keeps its own
                // path and query, so any path in the server URL is dropped.
                val newHttpUrl = originalRequest.url().newBuilder()
                    .scheme(apiServerUrl.scheme())
                    .host(apiServerUrl.host())
                    .port(apiServerUrl.port())
                reqBuilder.addCommonHeaders(
                    finStoreConfig.sdkKey,
                    finStoreConfig.fingerprint,
                    finStoreConfig.cryptType
                )
                    .url(newHttpUrl.build())
            }
        }.header("lang", Locale.getDefault().language).build()
        val response = chain.proceed(request)
        // isSuccessful is false for any code outside 200 to 299.
        if (!response.isSuccessful()) {
            reportApmError(finStoreConfig, response)
        }
        return response
    }

    private fun reportApmError(finStoreConfig: FinStoreConfig?, response: Response) {
        val configServer = finStoreConfig?.apiServer.orEmpty()
        val api = response.request().url().url().toString()
        if (api.contains(("runtime/data-report/apm/private"))) {
            return
        }
        val source = response.body()?.source()
        // Buffers the whole body and reads a clone, so the response handed back still has its body
        // unread.
        source?.request(Long.MAX_VALUE)
        var msg = getResponseError(source?.buffer()?.clone()?.readUtf8())?.errMsg
        if (msg.isNullOrBlank()) {
            msg = response.message()
        }
        eventRecorder.recordAccessException(
            "", "", 0, false,
            "", "", configServer,
            api, msg.orEmpty(), System.currentTimeMillis()
        )
    }

}
