/*
 * Adds response-progress reporting to an OkHttp client.
 */
package com.syvonix.lib.applet.utils

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Returns a new client and leaves the receiver unchanged. Its interceptor wraps each non-null
 * response body in ProgressResponseBody with the given listener, and responses without a body pass
 * through as they are.
 */
fun OkHttpClient.addProgressResponseListener(progressListener: ProgressListener): OkHttpClient {
    return newBuilder().also {
        it.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalResponse = chain.proceed(chain.request())
                val body = originalResponse.body()
                return if (body == null) {
                    originalResponse
                } else {
                    originalResponse
                            .newBuilder()
                            .body(ProgressResponseBody(body, progressListener))
                            .build()
                }
            }
        })
    }.build()
}
