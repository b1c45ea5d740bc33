package com.syvonix.lib.applet.api.request

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.b.b.a0
import com.syvonix.lib.applet.b.b.b0
import com.syvonix.lib.applet.b.b.c0
import com.syvonix.lib.applet.b.b.e
import com.syvonix.lib.applet.b.b.f
import com.syvonix.lib.applet.b.b.s
import com.syvonix.lib.applet.b.b.v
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

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val requests = ConcurrentHashMap<String, e>()

    companion object {
        fun getUserAgent(): String {
            return "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.BRAND} ${Build.MODEL}) AppleWebKit/537.36 (KHTML, like Gecko) Mobile/15A372 Chrome/67.0.3396.99 Safari/537.36"
        }
    }

    fun request(event: String, param: JSONObject, callback: ICallback) {
        (context as FinAppHomeActivity).finAppletContainer.webViewManager.customWebViewUserAgent
        try {

            val url = param.optString("url")
            val domainChecker = FinAppDataSource.getAppletStateListener()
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

            val headers = s.a(OkHttpUtil.jsonToMap(header))

            val builder = a0.a().a(headers)

            var method = param.optString("method")
            val taskId = param.optString("taskId")

            if (TextUtils.isEmpty(method)) {
                method = "GET"
            }
            if ("GET" == method) {
                builder.b("User-Agent", getUserAgent()).b(url).b()
            } else {
                var mediaType: v? = null
                header?.optString("content-type")?.let {
                    if (!TextUtils.isEmpty(it)) {
                        mediaType = v.b(it)
                    }
                }
                val body = b0.a(mediaType, data)
                builder.b("User-Agent", getUserAgent()).b(url).a(method, body)
            }

            val call = OkHttpUtil.newCall(builder.a())

            val key = if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
            requests[key] = call
            call.a(object : f {
                override fun onFailure(call: e, e: IOException) {
                    handler.post {
                        callback.onFail()
                        FinAppTrace.e("RequestModuleHandler", "request onFailure : ${e.localizedMessage}")
                    }
                    requests.remove(key)
                }

                override fun onResponse(call: e, response: c0) {
                    try {
                        val data = response.l()?.run {
                            when (responseType) {
                                "arraybuffer" -> this.m().contentToString()
                                else -> this.r()
                            }
                        } ?: ""
                        FinAppTrace.d("RequestModuleHandler", "data length : ${data.length}")
                        val result = JSONObject().run {
                            put("statusCode", response.n())
                            put("data", data)
                            response.p().let { responseHeaders ->
                                val header = JSONObject()
                                for (i in 0 until responseHeaders.b()) {
                                    header.put(responseHeaders.a(i), responseHeaders.b(i))
                                }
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
                    } catch (e: JSONException) {
                        handler.post {
                            FinAppTrace.e("RequestModuleHandler", "request onResponse : $e")
                            callback.onFail()
                        }
                    }
                    requests.remove(key)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    fun abort(taskId: String) {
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
