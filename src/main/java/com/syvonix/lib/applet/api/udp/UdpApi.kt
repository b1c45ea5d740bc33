/*
 * Bridges the four UDP events to one UdpSocketManager that every call shares. Each handler checks
 * its parameters in order and fails on the first bad one. It then turns the manager's Boolean,
 * pair or error string into the success or fail answer. A socket must be created before it is
 * bound, and bound before it can send.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.ext.screen.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * Serves the four UDP events synchronously through invokeSync. Each answer is the success or fail
 * payload as a string, and events not listed return null.
 */
class UdpApi(private val activity: FinAppHomeActivity) : SyncApi(activity) {
    companion object {
        private const val CREATE_UDP_SOCKET = "createUDPSocket"
        private const val BIND_UDP_PORT = "bindUDPPort"
        private const val SEND_UDP_MESSAGE = "sendUDPMessage"
        private const val CLOSE_UDP_SOCKET = "closeUDPSocket"
    }

    /**
     * Created on demand in invokeSync rather than in the constructor. onDestroy checks
     * isInitialized, so it does nothing when no event was ever served.
     */
    private lateinit var udpSocketManager: UdpSocketManager

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {}

    override fun invokeSync(event: String, param: JSONObject): String? {
        if (!this::udpSocketManager.isInitialized) {
            udpSocketManager = UdpSocketManager(activity)
        }
        return when (event) {
            CREATE_UDP_SOCKET -> createUDPSocket(param)
            BIND_UDP_PORT -> bindUDPPort(param)
            SEND_UDP_MESSAGE -> sendUDPMessage(param)
            CLOSE_UDP_SOCKET -> closeUDPSocket(param)
            else -> null
        }
    }

    private fun createUDPSocket(param: JSONObject): String? {
        if (param.isEmpty()) {
            return fail(CREATE_UDP_SOCKET, "param is empty")
        }
        val socketId = param.optString("socketId")
        // optString yields an empty string for a missing key, so an absent socketId fails here
        // with a message that ends after "is".
        if (socketId.isNullOrBlank()) {
            return fail(CREATE_UDP_SOCKET, "socketId is $socketId")
        }
        // False when the id is already registered, even if its socket was closed.
        return if (udpSocketManager.createSocket(socketId)) {
            success(CREATE_UDP_SOCKET).toString()
        } else {
            fail(CREATE_UDP_SOCKET, "UDP Socket with socketId $socketId already exist")
        }
    }

    private fun bindUDPPort(param: JSONObject): String? {
        if (param.isEmpty()) {
            return fail(BIND_UDP_PORT, "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return fail(BIND_UDP_PORT, "socketId is $socketId")
        }
        // A missing or non-numeric port, or an explicit -1, becomes null, and the socket then
        // binds to a port the system chooses.
        val port = param.optInt("port", -1).takeIf { it != -1 }
        val (boundPort, errorMsg) = udpSocketManager.bindSocket(socketId, port)
        return when {
            // A null port means nothing is bound or the id is unknown, and the manager's text is
            // used over the generic one. Example: rebinding from 53000 to an 8000 that is already
            // taken closes the old socket first, which gives (null, bind error).
            boundPort == null || boundPort < 0 -> fail(BIND_UDP_PORT, if (errorMsg.isNullOrBlank()) "bound port is $boundPort" else errorMsg)
            else -> success(BIND_UDP_PORT).put("port", boundPort).toString()
        }
    }

    private fun sendUDPMessage(param: JSONObject): String? {
        if (param.isEmpty()) {
            return fail(SEND_UDP_MESSAGE, "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return fail(SEND_UDP_MESSAGE, "socketId is $socketId")
        }
        val address = param.optString("address")
        if (address.isNullOrBlank()) {
            return fail(SEND_UDP_MESSAGE, "address is $address")
        }
        val port = param.optInt("port", -1)
        if (port == -1) {
            return fail(SEND_UDP_MESSAGE, "port is $port")
        }
        // isNull is true both for a missing key and for a JSON null.
        if (param.isNull("message")) {
            return fail(SEND_UDP_MESSAGE, "message is null")
        }
        // The message arrives as Base64 text. Malformed input fails the call.
        val message = try {
            Base64.decode(param.optString("message"), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return fail(SEND_UDP_MESSAGE, "message is not valid Base64")
        }
        val offset = param.optInt("offset")
        // A missing or negative length becomes the whole decoded size, and offset defaults to 0
        // without being subtracted from it. Example: "AQID" decodes to 3 bytes, so offset 1 asks
        // for 3 bytes from index 1. DatagramPacket rejects that range, and its message comes back
        // as the failure.
        val length = param.optInt("length", -1).takeIf { it >= 0 } ?: message.size
        val errorMsg = udpSocketManager.sendMessage(socketId, address, port, message, offset, length)
        return if (errorMsg == null) {
            success(SEND_UDP_MESSAGE).toString()
        } else {
            fail(SEND_UDP_MESSAGE, errorMsg)
        }
    }

    private fun closeUDPSocket(param: JSONObject): String? {
        if (param.isEmpty()) {
            return fail(CLOSE_UDP_SOCKET, "param is empty")
        }
        val socketId = param.optString("socketId")
        if (socketId.isNullOrBlank()) {
            return fail(CLOSE_UDP_SOCKET, "socketId is $socketId")
        }
        // False only for an unknown id. A closed socket stays registered and can be bound again.
        return if (udpSocketManager.closeSocket(socketId)) {
            success(CLOSE_UDP_SOCKET).toString()
        } else {
            fail(CLOSE_UDP_SOCKET, "UDP Socket with socketId $socketId does not exist")
        }
    }

    override fun apis() = arrayOf(
            CREATE_UDP_SOCKET,
            BIND_UDP_PORT,
            SEND_UDP_MESSAGE,
            CLOSE_UDP_SOCKET
    )

    override fun onDestroy() {
        if (this::udpSocketManager.isInitialized) {
            udpSocketManager.closeAll()
        }
    }

}
