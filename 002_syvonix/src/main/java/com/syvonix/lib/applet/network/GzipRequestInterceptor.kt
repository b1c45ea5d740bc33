package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.thirdparty.okhttp3.Interceptor
import com.syvonix.lib.applet.thirdparty.okhttp3.MediaType
import com.syvonix.lib.applet.thirdparty.okhttp3.Request
import com.syvonix.lib.applet.thirdparty.okhttp3.RequestBody
import com.syvonix.lib.applet.thirdparty.okhttp3.Response
import com.syvonix.lib.applet.thirdparty.okio.Buffer
import com.syvonix.lib.applet.thirdparty.okio.BufferedSink
import com.syvonix.lib.applet.thirdparty.okio.GzipSink
import com.syvonix.lib.applet.thirdparty.okio.Okio

class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val originalBody: RequestBody? = originalRequest.body()
        val contentEncoding = originalRequest.header("Content-Encoding")
        if (originalBody == null || contentEncoding != "gzip") {
            return chain.proceed(originalRequest)
        }
        val compressedRequest: Request = originalRequest.newBuilder().method(
            originalRequest.method(),
            bufferBody(
                gzipBody(originalBody)
            )
        ).build()
        return chain.proceed(compressedRequest)
    }

    private fun gzipBody(requestBody: RequestBody?): RequestBody {
        return object : RequestBody() {

            override fun contentType(): MediaType? {
                return requestBody?.contentType()
            }

            override fun contentLength(): Long {
                return -1L
            }

            // compress everything written through a gzip sink
            override fun writeTo(sink: BufferedSink) {
                val gzipSink: BufferedSink = Okio.buffer(GzipSink(sink))
                requestBody?.writeTo(gzipSink)
                gzipSink.close()
            }
        }
    }

    private fun bufferBody(requestBody: RequestBody): RequestBody {
        val bufferedBtyeString = Buffer()
        requestBody.writeTo(bufferedBtyeString)
        return object : RequestBody() {
            override fun contentType(): MediaType? {
                return requestBody.contentType()
            }

            override fun contentLength(): Long {
                return bufferedBtyeString.t()
            }

            override fun writeTo(sink: BufferedSink) {
                sink.a(bufferedBtyeString.u())
            }
        }
    }

    companion object

}
