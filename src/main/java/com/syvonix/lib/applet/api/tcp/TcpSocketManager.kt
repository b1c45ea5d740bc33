/*
 * Keeps one activity's sockets by socketId, turns script requests into work on background
 * executors, and forwards socket events to the activity's main thread as onTCPEvent JSON strings.
 * Connects run on a shared cached pool because each connect call blocks while its socket reads.
 * Sends go through one single-thread executor shared by all managers, so they are written one at a
 * time in submission order. Each public method returns null on success or an error message;
 * connection and send results arrive later, only through the callbacks.
 */
package com.syvonix.lib.applet.api.tcp

import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.util.concurrent.Executors

class TcpSocketManager(private val activity: FinAppHomeActivity) : TcpSocket.SocketCallback {

    companion object {
        /**
         * A cached pool, because each connect keeps its thread until the connection ends and later
         * connects would otherwise wait.
         */
        private val executorService by lazy { Executors.newCachedThreadPool() }
        private val sendExecutor by lazy { Executors.newSingleThreadExecutor() }
    }

    /**
     * Searched linearly by socketId; ids stay unique because createSocket is the only place that
     * adds and it refuses duplicates.
     */
    private val tcpSockets: MutableList<TcpSocket> by lazy {
        mutableListOf<TcpSocket>()
    }

    private class ConnectTask(val socket: TcpSocket, val address: String, val port: Int) : Runnable {
        override fun run() {
            socket.connect(address, port)
        }
    }

    private class SendTask(val socket: TcpSocket, val data: ByteArray) : Runnable {
        override fun run() {
            socket.send(data)
        }
    }

    private fun socketNotFoundMessage(socketId: String): String {
        return "TCP Socket with socketId $socketId does not exist"
    }

    /**
     * Only registers the socket; nothing connects until connectSocket is called.
     */
    fun createSocket(socketId: String): String? {
        if (tcpSockets.find { it.socketId == socketId } == null) {
            tcpSockets.add(TcpSocket(socketId, this))
        } else {
            return "TCP Socket with socketId $socketId already exist"
        }
        return null
    }

    /**
     * A null return means the task was queued, not that the connection worked; that outcome comes
     * later through onConnect, onError and onClose.
     */
    fun connectSocket(socketId: String, address: String, port: Int): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket != null) {
            executorService.execute(ConnectTask(socket, address, port))
        } else {
            return socketNotFoundMessage(socketId)
        }
        return null
    }

    fun sendMessage(socketId: String, data: ByteArray): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket != null) {
            sendExecutor.execute(SendTask(socket, data))
        } else {
            return socketNotFoundMessage(socketId)
        }
        return null
    }

    /**
     * The socket is removed even when close reports -1 for a socket that never connected, so the
     * same id can be created again.
     */
    fun closeSocket(socketId: String): String? {
        val socket = tcpSockets.find { it.socketId == socketId }
        if (socket != null) {
            socket.close()
            tcpSockets.remove(socket)
        } else {
            return socketNotFoundMessage(socketId)
        }
        return null
    }

    /**
     * Callbacks usually arrive on executor threads, so each one builds its payload and notifies
     * the activity inside runOnUiThread.
     */
    override fun onConnect(socketId: String) {
        activity.runOnUiThread {
            val payload = JSONObject()
                .put("type", "onConnect")
                .put("socketId", socketId)
            activity.notifyServiceSubscribeHandler(
                "onTCPEvent",
                payload.toString(),
                0
            )
        }
    }

    /**
     * A null errMsg is sent as an empty string, nested with errCode under payload.
     */
    override fun onError(socketId: String, errMsg: String?, errCode: Int) {
        activity.runOnUiThread {
            val payload = JSONObject()
                .put("type", "onError")
                .put("socketId", socketId)
                .put("payload", JSONObject().put("errMsg", errMsg ?: "").put("errCode", errCode))
            activity.notifyServiceSubscribeHandler(
                "onTCPEvent",
                payload.toString(),
                0
            )
        }
    }

    override fun onMessage(socketId: String, msg: JSONObject) {
        activity.runOnUiThread {
            val payload = JSONObject()
                .put("type", "onMessage")
                .put("socketId", socketId)
                .put("payload", msg)
            activity.notifyServiceSubscribeHandler(
                "onTCPEvent",
                payload.toString(),
                0
            )
        }
    }

    override fun onClose(socketId: String) {
        activity.runOnUiThread {
            val payload = JSONObject()
                .put("type", "onClose")
                .put("socketId", socketId)
            activity.notifyServiceSubscribeHandler(
                "onTCPEvent",
                payload.toString(),
                0
            )
        }
    }

    /**
     * Uses closeSocket instead of close, so no onClose events are sent and connected is left as it
     * was before the list is emptied.
     */
    fun closeAll() {
        for (socket in tcpSockets) {
            socket.closeSocket()
        }
        tcpSockets.clear()
    }

}
