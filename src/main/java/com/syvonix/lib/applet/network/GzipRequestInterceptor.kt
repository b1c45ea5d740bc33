/*
 * Gzip-compresses a request body when the request already carries the header Content-Encoding:
 * gzip, and passes all other requests through unchanged. The body is first wrapped in a streaming
 * gzip body of unknown length. It is then written into memory so the rebuilt request has an exact
 * Content-Length.
 */
package com.syvonix.lib.applet.network

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val originalBody: RequestBody? = originalRequest.body()
        val contentEncoding = originalRequest.header("Content-Encoding")
        // The header stays on the request, so the server is told the body is compressed.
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
                // Closing writes the gzip trailer, and without it the compressed stream would be
                // incomplete.
                gzipSink.close()
            }
        }
    }

    private fun bufferBody(requestBody: RequestBody): RequestBody {
        val bufferedBtyeString = Buffer()
        // The original body is written once, at interception time, and held whole in memory.
        requestBody.writeTo(bufferedBtyeString)
        return object : RequestBody() {
            override fun contentType(): MediaType? {
                return requestBody.contentType()
            }

            override fun contentLength(): Long {
                return bufferedBtyeString.size()
            }

            override fun writeTo(sink: BufferedSink) {
                // snapshot copies without draining the buffer, so the body can be written again,
                // for example on a retry.
                sink.write(bufferedBtyeString.snapshot())
            }
        }
    }

    companion object

}
