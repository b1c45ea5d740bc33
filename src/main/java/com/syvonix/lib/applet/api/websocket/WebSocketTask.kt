/*
 * Wraps one OkHttp websocket identified by socketId and turns its listener events into Callback
 * calls. connect builds the request from the URL, optional headers and subprotocols. It then opens
 * the socket through ReportingWebSocketFactory with a client that all tasks share, and keeps the
 * returned handle for close and the send methods. Each failure is mapped to one of two fixed
 * WebSocketErr values. It is reported as a close (unless the open failed), then as an error, then
 * as a removal, in that order.
 */
package com.syvonix.lib.applet.api.websocket

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.remotedebug.ReportingWebSocketFactory
import com.syvonix.lib.applet.utils.HttpClientUtils
import org.json.JSONObject
import java.net.ConnectException
import java.util.concurrent.TimeUnit

class WebSocketTask(val socketId: String, private val callback: Callback) {

    companion object {
        /**
         * Built once, on first use, by OkHttpClientFactory and shared by every task.
         */
        private val clientLazy = lazy(OkHttpClientFactory)

        private val okHttpClient: OkHttpClient
            get() = clientLazy.value

        data class WebSocketErr(
            val errCode: Int,
            val errMsg: String,
            private val desc: String
        )

        val openFailedErr = WebSocketErr(
            1004,
            "open fail:_code:22_msg:Invalid argument",
            "连接异常"
        )

        val abnormalCloseErr = WebSocketErr(
            1006,
            "abnormal closure",
            "连接异常"
        )

        /**
         * A ConnectException becomes openFailedErr with code 1004; any other throwable becomes
         * abnormalCloseErr with code 1006.
         */
        fun errorFor(t: Throwable): WebSocketErr {
            return when (t) {
                is ConnectException -> openFailedErr
                else -> abnormalCloseErr
            }
        }
    }

    private var webSocket: WebSocket? = null

    fun connect(url: String, header: JSONObject?, protocols: List<String>?, timeout: Long?): String? {
        // A positive timeout, in milliseconds, derives a client from the shared one with that
        // connect timeout; for example, 5000 gives a 5 s connect timeout, while null, 0 or a
        // negative value keeps the shared client's settings.
        val okHttpClient = if (timeout != null && timeout > 0) {
            okHttpClient.let {
                val builder = it.newBuilder()
                builder!!.connectTimeout(timeout, TimeUnit.MILLISECONDS)
                builder.build()
            }
        } else okHttpClient
        val request = (url).let {
            val builder = Request.Builder().url(it)
            if (header != null) {
                val map = HttpClientUtils.jsonToMap(header)
                // Headers.of replaces any headers already on the builder with the entries
                // converted from the JSON object.
                builder.headers(Headers.of(map))
            }
            if (protocols != null) {
                // Blank entries are dropped and the rest joined with a comma and a space, e.g.
                // ["chat", " ", "v2"] gives "chat, v2"; if nothing remains, no
                // Sec-WebSocket-Protocol header is added.
                val protocolsStr = protocols
                    .mapNotNull { p -> p.takeIf { p.isNotBlank() } }
                    .takeIf { list -> list.isNotEmpty() }
                    ?.joinToString(", ")
                if (protocolsStr != null) {
                    builder.addHeader("Sec-WebSocket-Protocol", protocolsStr)
                }
            }
            builder.build()
        }

        val remoteLogWebSocketFactory = ReportingWebSocketFactory(okHttpClient)

        // The handle is kept so that close and send can use it; a later connect overwrites it.
        webSocket = remoteLogWebSocketFactory.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                FinAppTrace.d("WebSocketClient", "onOpen response=$response")
                // Response headers are copied into a JSON object; when a name repeats, the later
                // value overwrites the earlier one.
                val jResponse = response.headers().let { headers ->
                    JSONObject().apply {
                        for (i in 0 until headers.size()) {
                            this.put(headers.name(i), headers.value(i))
                        }
                    }
                }
                callback.onOpen(socketId, jResponse)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FinAppTrace.d("WebSocketClient", "onMessage text=$text")
                callback.onMessage(socketId, text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FinAppTrace.d("WebSocketClient", "onMessage bytes=$bytes")
                callback.onMessage(socketId, bytes)
            }

            // Only logged; the callback hears of the close once onClosed fires.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d("WebSocketClient", "onClosing code=$code, reason=$reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d("WebSocketClient", "onClosed code=$code, reason=$reason")
                callback.onClose(socketId, code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FinAppTrace.d("WebSocketClient", "onFailure error=$t, response=${response?.toString()}")
                val err = errorFor(t)
                // a failed open is reported as an error only, not as a close
                if (err.errCode != openFailedErr.errCode) {
                    callback.onClose(socketId, err.errCode, err.errMsg)
                }
                // onRemoved goes last so that the manager drops its stored bean only after the
                // close and error handlers have used it.
                callback.onError(socketId, err.errCode, err.errMsg)
                callback.onRemoved(socketId)
            }
        })
        // Opening is asynchronous, so connection problems are not returned here; they reach the
        // callback through onFailure.
        return null
    }

    fun close(code: Int, reason: String?): Boolean {
        // Returns false when connect has never created a socket; otherwise it returns the result
        // of OkHttp's close.
        return webSocket?.close(code, reason) ?: false
    }

    fun sendText(data: String): Boolean {
        return webSocket?.send(data) ?: false
    }

    fun sendBytes(data: ByteString): Boolean {
        return webSocket?.send(data) ?: false
    }

    /**
     * Events that a task reports, each tagged with its socketId; WebSocketManager implements this
     * interface.
     */
    interface Callback {

        fun onOpen(socketId: String, header: JSONObject)

        fun onClose(socketId: String, code: Int, reason: String?)

        fun onError(socketId: String, errCode: Int, errMsg: String)

        fun onRemoved(socketId: String)

        fun onMessage(socketId: String, data: String)

        fun onMessage(socketId: String, data: ByteString)
    }

}
