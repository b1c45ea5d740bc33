/*
 * Exposes four script calls that create, connect, send on and close TCP sockets, each routed
 * through one TcpSocketManager made on first use. invoke reads socketId from the parameters and
 * dispatches by event name. Each handler answers its callback at once, with success or a failure
 * message, before any network work finishes. Network results reach the script later through the
 * manager's onTCPEvent notifications, and onDestroy closes every socket still held.
 */
package com.syvonix.lib.applet.api.tcp

import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class TcpSocketModule(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    private lateinit var tcpSocketManager: TcpSocketManager

    override fun apis(): Array<String> {
        return arrayOf(
            "createTCPSocket",
            "connectTCPSocket",
            "sendTCPMessage",
            "closeTCPSocket"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("TCPSocketModule", "invoke event:$event, param:$param")
        // Created on the first call so that onDestroy can tell whether any socket was ever
        // handled.
        if (!::tcpSocketManager.isInitialized) {
            tcpSocketManager = TcpSocketManager(activity)
        }

        val socketId = param.optString("socketId")
        when (event) {
            "createTCPSocket" -> createTcpSocket(socketId, param, callback)
            "connectTCPSocket" -> connectTcpSocket(socketId, param, callback)
            "sendTCPMessage" -> sendTcpMessage(socketId, param, callback)
            "closeTCPSocket" -> closeTcpSocket(socketId, param, callback)
        }
    }

    private fun createTcpSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val message = tcpSocketManager.createSocket(socketId)
        if (message == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, message)
        }
    }

    private fun connectTcpSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val address = param.optString("address")
        // A missing or non-numeric port becomes -1, which TcpSocket.connect later rejects with
        // code -4 through onError, while this call still reports success.
        val port = param.optInt("port", -1)
        val message = tcpSocketManager.connectSocket(socketId, address, port)
        if (message == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, message)
        }
    }

    private fun sendTcpMessage(socketId: String, param: JSONObject, callback: ICallback) {
        // isNull is true both for an absent key and for an explicit JSON null.
        if (!param.isNull("message")) {
            val base64Msg = param.optString("message")
            val msg = try {
                // The script sends bytes as Base64, matching the encoding used for received data;
                // text that fails to decode ends the call before anything is queued.
                Base64.decode(base64Msg, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                fail(callback, "message is not valid Base64")
                return
            }
            val message = tcpSocketManager.sendMessage(socketId, msg)
            if (message == null) {
                callback.onSuccess(null)
            } else {
                fail(callback, message)
            }
        } else {
            fail(callback, "message is null")
        }
    }

    private fun closeTcpSocket(socketId: String, param: JSONObject, callback: ICallback) {
        val message = tcpSocketManager.closeSocket(socketId)
        if (message == null) {
            callback.onSuccess(null)
        } else {
            fail(callback, message)
        }
    }

    /**
     * Runs only if the manager exists; closeAll ends the sockets without sending onClose events.
     */
    override fun onDestroy() {
        if (::tcpSocketManager.isInitialized) {
            tcpSocketManager.closeAll()
        }
    }
}
