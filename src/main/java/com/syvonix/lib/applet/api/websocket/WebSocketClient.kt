/*
 * Wraps one OkHttp WebSocket for a single socketId and forwards its events to a SocketListener.
 * connect builds the request from the URL, the optional JSON headers and the subprotocol list. It
 * picks a client with the requested connect timeout and opens the socket asynchronously. It keeps
 * the handle that close and both send methods use. All instances share one lazily built
 * OkHttpClient, and each connect replaces the stored handle.
 */
package com.syvonix.lib.applet.api.websocket

import okhttp3.OkHttpClient
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.network.CertHostnameVerifier
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.ext.screen.sslSocketCompat

import java.util.concurrent.TimeUnit

import org.json.JSONObject

class WebSocketClient(
    val socketId: String,
    private val callback: SocketListener
) {

    /**
     * Every callback carries the socketId so that one listener can serve many clients.
     */
    interface SocketListener {

        fun onOpen(socketId: String, header: JSONObject)

        fun onClosed(socketId: String, code: Int, reason: String?)

        fun onError(socketId: String, errMsg: String)

        fun onMessage(socketId: String, data: String)

        fun onMessage(socketId: String, data: ByteString)
    }

    /**
     * Null until connect runs, and while it is null, close and both send methods return false.
     */
    private var webSocket: WebSocket? = null

    fun connect(
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long?
    ): String? {
        // A positive timeout in milliseconds gets a derived client; for example, 5000 gives a 5 s
        // connect timeout while keeping the shared pool, ping and TLS settings, and null, zero or
        // a negative value keeps the shared 100 s timeout.
        val okHttpClient = if (null != timeout && timeout > 0) {
            (WebSocketClient.okHttpClient.newBuilder() ?: throw NullPointerException()).apply {
                connectTimeout(timeout, TimeUnit.MILLISECONDS)
            }.build()
        } else {
            WebSocketClient.okHttpClient
        }

        val request = Request.Builder()
            .url(url)
            .apply {
                if (null != header) {
                    // headers() replaces every header on the builder, so it must run before the
                    // protocol header is added or that header would be lost.
                    headers(
                        Headers.of(
                            OkHttpUtil.jsonToMap(header)
                        )
                    )
                }
                if (null != protocols) {
                    // Blank entries are dropped and the rest are joined, so ["chat", " ", "v2"]
                    // becomes "chat, v2", and if nothing remains no Sec-WebSocket-Protocol header
                    // is sent.
                    val filterString = protocols.mapNotNull {
                        if (it.isBlank()) {
                            null
                        } else {
                            it
                        }
                    }
                    if (filterString.isNotEmpty()) {
                        addHeader("Sec-WebSocket-Protocol", filterString.joinToString(", "))
                    }
                }
            }
            .build()
        // newWebSocket returns at once and connects in the background, so connection errors never
        // reach the return value and arrive through onFailure instead.
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                FinAppTrace.d(TAG, "onOpen response=$response")
                callback.onOpen(socketId, JSONObject().apply {
                    // Response headers are flattened into one JSON object, and a repeated header
                    // name keeps only its last value because put overwrites.
                    with(response.headers()) {
                        (0 until size())
                            .forEach { put(name(it), value(it)) }
                    }
                })
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                FinAppTrace.d(TAG, "onMessage text=$text")
                callback.onMessage(socketId, text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                FinAppTrace.d(TAG, "onMessage bytes=$bytes")
                callback.onMessage(socketId, bytes)
            }

            // This only logs, and the listener hears about the close when onClosed fires.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d(TAG, "onClosing code=$code, reason=$reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                FinAppTrace.d(TAG, "onClosed code=$code, reason=$reason")
                callback.onClosed(socketId, code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                FinAppTrace.d(TAG, "onFailure error=$t, response=${response?.toString()}")
                val errMsg = t.toString()
                // A failure is reported first as a close with code -1 and the throwable's text,
                // then as an error with the same text.
                callback.onClosed(socketId, -1, errMsg)
                callback.onError(socketId, errMsg)
            }
        })
        return null
    }

    fun close(code: Int, reason: String?): Boolean {
        return webSocket?.close(code, reason) ?: false
    }

    fun sendText(data: String): Boolean {
        return webSocket?.send(data) ?: false
    }

    fun sendBytes(data: ByteString): Boolean {
        return webSocket?.send(data) ?: false
    }

    companion object {

        private const val TAG = "WebSocketClient"

        /**
         * Built on first use and shared by every instance, with 100 s connect, read and write
         * timeouts and a ping every 20 s on open sockets.
         */
        private val okHttpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .writeTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .connectTimeout(100, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .sslSocketCompat()
                .hostnameVerifier(CertHostnameVerifier())
                .build()
        }
    }
}
