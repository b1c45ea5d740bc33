/*
 * Each OkHttp request checks the shared reporter. While reporting is on, the request gets a fresh
 * id, and the reporter sees requestWillBeSent followed by either loadingFailed or responseReceived
 * then loadingFinished, all under that id.
 */
package com.syvonix.lib.applet.remotedebug

import com.syvonix.lib.applet.remotedebug.inspector.network.NetworkEventReporterImpl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Reports the applet's HTTP requests to the remote inspector's Network domain while a debugger
 * has it enabled; otherwise requests pass through untouched.
 */
class ApiInterceptor : Interceptor {

    private val reporter = NetworkEventReporterImpl.get()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!reporter.isEnabled) {
            return chain.proceed(request)
        }
        val requestId = reporter.nextRequestId()
        val url = request.url().toString()
        reporter.requestWillBeSent(requestId, url, request.method(), request.headers().toMap())
        // An IOException is reported as a failed load and then rethrown, so the caller still sees
        // it.
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            reporter.loadingFailed(requestId, e.message)
            throw e
        }
        reporter.responseReceived(
            requestId, url, response.code(), response.message(), response.headers().toMap(),
            response.header("Content-Type")
        )
        // The body's declared length, or -1 when unknown or absent; the body itself is not read
        // here.
        reporter.loadingFinished(requestId, response.body()?.contentLength() ?: -1L)
        return response
    }

    private fun okhttp3.Headers.toMap(): Map<String, String> {
        // Keyed by name, so a repeated header keeps only its last value: two Set-Cookie lines give
        // one entry.
        val map = LinkedHashMap<String, String>()
        for (i in 0 until size()) {
            map[name(i)] = value(i)
        }
        return map
    }
}
