/*
 * Exposes WebSocket calls to applets. invoke dispatches the three names listed by apis to private
 * handlers. Each handler reads the JSON parameters, delegates to a lazily created WebSocketManager
 * and answers through the ICallback with success or a failure message. Creating a socket first
 * requires the domain checker from FinAppDataSource to accept the URL. Socket events flow back
 * from the manager to the activity tagged with WEBSOCKET_WEBVIEW_ID, and onDestroy closes every
 * open socket.
 */
package com.syvonix.lib.applet.api.websocket

import android.util.Base64

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import okio.ByteString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.toList
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity

import org.json.JSONObject

class WebSocketModule(activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        /**
         * Target id passed with every socket event notification.
         */
        const val WEBSOCKET_WEBVIEW_ID = 0
        private const val TAG = "WebSocketModule"
    }

    /**
     * Created on first use and kept for the module's lifetime, so all calls share one socketId
     * registry.
     */
    private val manager by lazy {
        WebSocketManager(activity)
    }

    private fun closeSocket(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        // A missing code defaults to 1000, the normal closure code.
        val code = param.optInt("code", 1000)
        val reason = param.optString("reason")
        manager.close(socketId, code, reason)?.let {
            fail(callback, it)
        } ?: callback.onSuccess(null)
    }

    private fun createSocket(param: JSONObject, callback: ICallback) {
        // Without a domain checker the call fails with no message and no socket is opened.
        FinAppDataSource.getDomainChecker()?.let { checker ->
            val url = param.optString("url")
            checker.checkSocket(url).let {
                if (it.isLegal()) {
                    val socketId = param.optString("socketId")
                    val header = param.optJSONObject("header")
                    val protocols = param.optJSONArray("protocols").toList<String>()
                    // optLong yields 0 when timeout is absent, which makes the client keep its
                    // shared default connect timeout.
                    val timeout = param.optLong("timeout")
                    val errMsg = manager.connect(socketId, url, header, protocols, timeout)
                    if (null == errMsg) {
                        callback.onSuccess(null)
                    } else {
                        fail(callback, errMsg)
                    }
                } else {
                    illegalDomain(callback, "createSocketTask", it)
                }
            }
        } ?: callback.onFail()
    }

    private fun sendSocketMessage(param: JSONObject, callback: ICallback) {
        val socketId = param.optString("socketId")
        val data = param.optString("data")
        // With isBase64 the text is decoded to bytes and sent as a binary frame, mirroring how
        // incoming binary messages are delivered; otherwise it goes out as a text frame.
        val errMsg = if (param.optBoolean("isBase64")) {
            // Invalid Base64 input makes decode throw IllegalArgumentException, which is
            // reported through the callback.
            val bytes = try {
                Base64.decode(data, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                null
            }
            if (bytes == null) {
                "data is not valid Base64"
            } else {
                manager.sendBytes(socketId, ByteString.of(bytes, 0, bytes.size))
            }
        } else {
            manager.sendText(socketId, data)
        }
        if (null == errMsg) {
            callback.onSuccess(null)
        } else {
            fail(callback, errMsg)
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("createSocketTask", "closeSocket", "sendSocketMessage")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event:$event, param:$param")
        // Unknown event names fall through, and the callback is never invoked.
        when (event) {
            "createSocketTask" -> createSocket(param, callback)
            "closeSocket" -> closeSocket(param, callback)
            "sendSocketMessage" -> sendSocketMessage(param, callback)
            else -> {
            }
        }
    }

    override fun onDestroy() {
        // Closes every socket with code 1000 so that none outlives the applet.
        manager.closeAll()
    }
}
