package com.syvonix.lib.applet.api.websocket

import okhttp3.OkHttpClient
import com.syvonix.lib.applet.network.CertHostnameVerifier
import com.syvonix.lib.applet.ui.RequestBuilder
import java.util.concurrent.TimeUnit

/**
 * Builds the shared websocket client. RequestBuilder.configure runs on the builder before
 * CertHostnameVerifier is set as the hostname verifier.
 */
internal object OkHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .writeTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .connectTimeout(100, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
        return RequestBuilder
            .configure(builder)
            .hostnameVerifier(CertHostnameVerifier())
            .build()
    }

}
