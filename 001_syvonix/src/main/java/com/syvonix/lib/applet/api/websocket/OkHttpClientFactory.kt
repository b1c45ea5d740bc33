package com.syvonix.lib.applet.api.websocket

import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import com.syvonix.lib.applet.http.HttpInterceptor
import com.syvonix.lib.applet.ui.RequestBuilder
import java.util.concurrent.TimeUnit

/**
 * Builds the shared websocket client. RequestBuilder.configure runs on the builder before
 * HttpInterceptor is added.
 */
internal object OkHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .d(100, TimeUnit.SECONDS)
            .c(100, TimeUnit.SECONDS)
            .a(100, TimeUnit.SECONDS)
            .b(20, TimeUnit.SECONDS)
        return RequestBuilder
            .configure(builder)
            .a(HttpInterceptor())
            .a()
    }

}
