/*
 * Keeps one applet's WebSocket clients in a list keyed by socketId and turns each socket's
 * lifecycle into JSON events for the applet service. The connect, close and send calls look up the
 * matching client in that list. Each returns null on success or an error message otherwise. The
 * manager is the listener of every client it creates, so socket callbacks come back here and are
 * posted to the activity's UI thread as onSocketOpen, onSocketClose, onSocketError and
 * onSocketMessage notifications. closeAll ends every socket and empties the list.
 */
package com.syvonix.lib.applet.api.websocket

import okio.ByteString
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class WebSocketManager(private val activity: FinAppHomeActivity) :
    WebSocketClient.SocketListener {

    /**
     * Holds at most one client per socketId, because connect takes out any earlier entry with the
     * same id before adding.
     */
    private val clients by lazy {
        mutableListOf<WebSocketClient>()
    }

    fun connect(
        socketId: String,
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long?
    ): String? {
        // A repeated socketId reuses the existing client object: it is removed, its current socket
        // is closed with the normal code 1000, and the same instance then opens a new socket, so
        // late events from the old socket still arrive under this socketId.
        val client = clients.firstOrNull { it.socketId == socketId }?.apply {
            clients.remove(this)
            close(1000, "close last webSocket(socketId=$socketId) when createSocketTask")
        } ?: WebSocketClient(socketId, this)
        // WebSocketClient.connect returns null as soon as the request is queued, so the client is
        // listed before the socket has actually opened.
        return client.connect(url, header, protocols, timeout).also { errMsg ->
            if (null == errMsg) {
                clients.add(client)
            }
        }
    }

    fun closeSocket(socketId: String, code: Int, reason: String?): String? {
        // The entry is dropped before closing, so even when close returns false the id is
        // forgotten and later calls report it as missing.
        return clients.firstOrNull { it.socketId == socketId }?.let { client ->
            clients.remove(client)
            if (client.close(code, reason)) {
                null
            } else {
                "failed to close"
            }
        } ?: "WebSocket with socketId $socketId does not exist"
    }

    fun sendText(socketId: String, data: String): String? {
        return clients.firstOrNull { it.socketId == socketId }?.let { client ->
            if (client.sendText(data)) {
                null
            } else {
                "failed to send"
            }
        } ?: "WebSocket with socketId $socketId does not exist"
    }

    fun sendBytes(socketId: String, data: ByteString): String? {
        return clients.firstOrNull { it.socketId == socketId }?.let { client ->
            if (client.sendBytes(data)) {
                null
            } else {
                "failed to send"
            }
        } ?: "WebSocket with socketId $socketId does not exist"
    }

    override fun onOpen(socketId: String, header: JSONObject) {
        // Listener callbacks arrive on OkHttp's threads, so each notification is posted to the UI
        // thread before it reaches the activity.
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler(
                "onSocketOpen",
                JSONObject().apply {
                    put("socketId", socketId)
                    put("header", header)
                }.toString(),
                WebSocketModule.WEBSOCKET_WEBVIEW_ID
            )
        }
    }

    override fun onClosed(socketId: String, code: Int, reason: String?) {
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler(
                "onSocketClose",
                JSONObject().apply {
                    put("socketId", socketId)
                    put("code", code)
                    put("reason", reason)
                }.toString(),
                WebSocketModule.WEBSOCKET_WEBVIEW_ID
            )
        }
    }

    override fun onError(socketId: String, errMsg: String) {
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler(
                "onSocketError",
                JSONObject().apply {
                    put("socketId", socketId)
                    put("errMsg", errMsg)
                }.toString(),
                WebSocketModule.WEBSOCKET_WEBVIEW_ID
            )
        }
    }

    override fun onMessage(socketId: String, data: String) {
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler(
                "onSocketMessage",
                JSONObject().apply {
                    put("socketId", socketId)
                    put("data", data)
                }.toString(),
                WebSocketModule.WEBSOCKET_WEBVIEW_ID
            )
        }
    }

    override fun onMessage(socketId: String, data: ByteString) {
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler(
                "onSocketMessage",
                JSONObject().apply {
                    put("socketId", socketId)
                    // Binary frames travel as Base64 text with isBase64 set, the same flag
                    // sendSocketMessage reads to decode outgoing binary data.
                    put("data", data.base64())
                    put("isBase64", true)
                }.toString(),
                WebSocketModule.WEBSOCKET_WEBVIEW_ID
            )
        }
    }

    fun closeAll() {
        clients.forEach {
            it.close(1000, "applet destroy")
        }
        // Clearing after closing means no later call can find these clients.
        clients.clear()
    }
}
