/*
 * Sends HTTP requests on behalf of an applet through OkHttp and hands the outcome back on the main
 * thread. The request method checks the URL against the domain checker, builds a GET or a
 * body-carrying request from the param JSON, enqueues it, and keeps the Call in a concurrent map
 * so abort and abortAll can cancel it. When a response arrives, the response headers are posted to
 * the activity as onTaskHeadersReceived before the callback receives statusCode, data and header.
 * The map entry is removed once the call finishes or fails.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.syvonix.lib.applet.api.illegalDomain
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.OkHttpUtil
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

@Suppress("FunctionName")
internal class RequestModuleHandler(private val context: Context) {

    /**
     * Runs callbacks and activity events on the main looper, because OkHttp delivers onFailure and
     * onResponse on its own worker threads.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Holds in-flight calls keyed by taskId or a random UUID. Entries are added on the caller's
     * thread and removed on OkHttp threads, so the map must be concurrent.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    companion object {
        // The string includes the OS release, brand and model. Because request sets it with
        // builder.header, which replaces any value of that name, it overrides a User-Agent passed
        // in the param headers.
        fun getUserAgent(): String {
            return "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
        }
    }

    fun request(event: String, param: JSONObject, callback: ICallback) {
        (context as FinAppHomeActivity).finAppletContainer.mFinAppConfig.customWebViewUserAgent
        try {

            val url = param.optString("url")
            val domainChecker = FinAppDataSource.getDomainChecker()
            // Without a domain checker no URL can be approved, so the call fails at once.
            if (domainChecker == null) {
                callback.onFail()
                return
            }
            val checkDomain = domainChecker.checkRequest(url)
            if (!checkDomain.isLegal()) {
                illegalDomain(callback, event, checkDomain)
                return
            }

            val header = param.optJSONObject("header")
            val data = param.optString("data")
            val responseType = param.optString("responseType")

            // Headers.of throws IllegalArgumentException on an invalid name or value. The outer
            // catch turns that into callback.onFail.
            val headers = Headers.of(OkHttpUtil.jsonToMap(header))

            val builder = Request.Builder().headers(headers)

            var method = param.optString("method")
            val taskId = param.optString("taskId")

            // A missing or empty method becomes GET. The comparison below is case-sensitive.
            if (TextUtils.isEmpty(method)) {
                method = "GET"
            }
            if ("GET" == method) {
                builder.header("User-Agent", getUserAgent()).url(url).get()
            } else {
                // The media type is read only from a lowercase "content-type" key. It stays null
                // when that key is absent or empty, and then the body carries no Content-Type.
                var mediaType: MediaType? = null
                header?.optString("content-type")?.let {
                    if (!TextUtils.isEmpty(it)) {
                        mediaType = MediaType.parse(it)
                    }
                }
                val body = RequestBody.create(mediaType, data)
                builder.header("User-Agent", getUserAgent()).url(url).method(method, body)
            }

            val call = OkHttpUtil.newCall(builder.build())

            // Without a taskId, a random key still lets abortAll reach the call.
            val key = if (taskId.isNullOrEmpty()) java.util.UUID.randomUUID().toString() else taskId
            requests[key] = call
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    handler.post {
                        callback.onFail()
                        FinAppTrace.e("RequestModuleHandler", "request onFailure : ${e.localizedMessage}")
                    }
                    requests.remove(key)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // With "arraybuffer" the bytes are rendered as a list of signed numbers,
                        // so the bytes 0x41 0x42 become "[65, 66]". A missing body yields "".
                        val data = response.body()?.run {
                            when (responseType) {
                                "arraybuffer" -> this.bytes().contentToString()
                                else -> this.string()
                            }
                        } ?: ""
                        FinAppTrace.d("RequestModuleHandler", "data length : ${data.length}")
                        val result = JSONObject().run {
                            put("statusCode", response.code())
                            put("data", data)
                            response.headers().let { responseHeaders ->
                                val header = JSONObject()
                                // A repeated header name overwrites its earlier value in the JSON,
                                // so the last value wins.
                                for (i in 0 until responseHeaders.size()) {
                                    header.put(responseHeaders.name(i), responseHeaders.value(i))
                                }
                                // This post is queued before the onSuccess post further down, so
                                // on the same main handler the headers event is dispatched first.
                                handler.post {
                                    val param = JSONObject()
                                        .put("taskId", taskId)
                                        .put("header", header)
                                        .toString()
                                    (context as FinAppHomeActivity).subscribeHandler(
                                        "onTaskHeadersReceived",
                                        param,
                                        0,
                                        null
                                    )
                                }
                                put("header", header)
                            }
                        }
                        handler.post {
                            callback.onSuccess(result)
                            FinAppTrace.d("RequestModuleHandler", "request onResponse : $result")
                        }
                    } catch (e: Exception) {
                        handler.post {
                            FinAppTrace.e("RequestModuleHandler", "request onResponse : $e")
                            callback.onFail()
                        }
                    }
                    // The entry is removed on both the success and the error path, after the
                    // callbacks have been posted.
                    requests.remove(key)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    fun abort(taskId: String) {
        // OkHttp reports a cancelled call through onFailure, which posts onFail and removes the
        // key again.
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun abortAll() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }
}
