/*
 * Keeps the UDP sockets by id, routes each request to the matching UdpSocket and acts as their
 * listener. Received datagrams and receive errors are turned into JSON and posted to the activity
 * on the UI thread as onUDPMessage and onUDPError events.
 */
package com.syvonix.lib.applet.api.udp

import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class UdpSocketManager(
        private val activity: FinAppHomeActivity
) : UdpSocket.UdpSocketListener {

    /**
     * Ids are unique because createSocket refuses duplicates. Closed sockets stay listed until
     * closeAll.
     */
    private val udpSockets by lazy { mutableListOf<UdpSocket>() }

    private fun socketNotFoundMessage(socketId: String) = "UDP Socket with socketId \"${socketId}\" does not exist"

    /**
     * Only registers the id; no network socket exists until bindSocket.
     */
    fun createSocket(socketId: String): Boolean {
        return udpSockets.find { it.socketId == socketId }.let {
            if (it == null) {
                udpSockets.add(UdpSocket(socketId, this@UdpSocketManager))
                true
            } else {
                false
            }
        }
    }

    /**
     * An unknown id gives (null, message), which UdpApi reports as a failure.
     */
    fun bindSocket(socketId: String, port: Int?): Pair<Int?, String?> {
        return udpSockets.find { it.socketId == socketId }
                ?.bind(port)
                ?: Pair(null, socketNotFoundMessage(socketId))
    }

    fun sendMessage(socketId: String, address: String, port: Int, message: ByteArray, offset: Int, length: Int): String? {
        return udpSockets.find { it.socketId == socketId }
                .let { if (it != null) it.send(address, port, message, offset, length) else socketNotFoundMessage(socketId) }
    }

    fun closeSocket(socketId: String): Boolean {
        return udpSockets.firstOrNull { it.socketId == socketId }?.let {
            it.close()
            true
        } ?: false
    }

    /**
     * Runs on the socket's receive thread. The JSON is built there and only the notify call moves
     * to the UI thread. message holds the Base64 text of the datagram.
     */
    override fun onMessage(socketId: String, address: String, family: String, port: Int, size: Int, message: String) {
        try {
            val json = JSONObject()
                    .put("socketId", socketId)
                    .put("address", address)
                    .put("family", family)
                    .put("port", port)
                    .put("size", size)
                    .put("message", message)
            activity.runOnUiThread {
                activity.notifyServiceSubscribeHandler(
                        "onUDPMessage",
                        json.toString(),
                        0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * onError carries no socketId, so this payload holds only errMsg.
     */
    override fun onError(errMsg: String) {
        try {
            val json = JSONObject().put("errMsg", errMsg)
            activity.runOnUiThread {
                activity.notifyServiceSubscribeHandler(
                        "onUDPError",
                        json.toString(),
                        0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Clearing after closing frees every id so createSocket accepts it again.
     */
    fun closeAll() {
        udpSockets.forEach { it.close() }
        udpSockets.clear()
    }

}
