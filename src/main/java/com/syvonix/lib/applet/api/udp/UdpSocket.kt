/*
 * Wraps one DatagramSocket under a caller-chosen id and reports incoming datagrams through a
 * listener. bind opens the socket and starts a thread that receives into one reused buffer,
 * Base64-encodes each datagram and passes it to onMessage. A receive failure goes to onError and
 * closes the socket. send writes through the current socket, and close stops the loop and releases
 * the port, so a later bind opens a fresh socket.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.client.FinAppTrace
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException

class UdpSocket(val socketId: String, private val callback: UdpSocketListener) {

    interface UdpSocketListener {
        fun onMessage(socketId: String, address: String, family: String, port: Int, size: Int, message: String)
        fun onError(errMsg: String)
    }

    companion object {
        private const val TAG = "UDPSocket"
        /**
         * receive truncates longer datagrams to this many bytes.
         */
        private const val RECEIVE_BUFFER_SIZE = 1024
    }

    private val receiveByte by lazy { ByteArray(RECEIVE_BUFFER_SIZE) }
    private val datagramPacket by lazy { DatagramPacket(receiveByte, receiveByte.size) }
    /**
     * Written by bind and close on the caller's thread and read by the receive thread.
     */
    @Volatile
    private var socket: DatagramSocket? = null
    private var receiveThread: Thread? = null
    private var running = false
    @Volatile
    private var localPort: Int? = null

    /**
     * running is set before start so that the new loop does not exit at once.
     */
    private fun startReceiveThread() {
        Thread { receiveLoop() }.also { running = true }.also { it.start() }.also { receiveThread = it }
    }

    private fun receiveLoop() {
        // Keeps the socket this thread was started for. The catch below closes only while that
        // socket is still the current one, so it leaves a newer socket from a rebind open.
        val boundSocket = socket
        while (running) {
            try {
                boundSocket?.receive(datagramPacket)
            } catch (e: Exception) {
                e.printStackTrace()
                // An explicit close also lands here, because receive then throws, so closing
                // reports onError as well.
                callback.onError(e.message ?: "")
                if (socket === boundSocket) close()
                return
            }
            // Size of this datagram. Example: a 5-byte datagram gives 5 and an 8-character Base64
            // message.
            val length = datagramPacket.length
            val message = Base64.encodeToString(datagramPacket.data, 0, length, Base64.NO_WRAP)
            FinAppTrace.d(TAG, "receiveMessage message : $message")
            datagramPacket.address.let {
                val family = if (it is Inet6Address) "IPv6" else "IPv4"
                val socketAddress = it.hostAddress
                val port = datagramPacket.port
                callback.onMessage(socketId, socketAddress, family, port, length, message)
            }
            // receive() shrinks the packet length to the received size; restore the full buffer
            datagramPacket.length = RECEIVE_BUFFER_SIZE
        }
    }

    /**
     * Returns the bound port and any error text. With no port, an unbound socket gets a
     * system-chosen port, while a bound one is left as it is, e.g. (53000, null). A port that
     * differs from the bound one closes the old socket first, so a failed rebind returns (null,
     * error).
     */
    fun bind(port: Int?): Pair<Int?, String?> {
        var error: SocketException? = null
        if (port == null) {
            if (localPort == null) {
                try {
                    val socket = DatagramSocket()
                    this@UdpSocket.socket = socket
                    localPort = socket.localPort
                    startReceiveThread()
                } catch (e: SocketException) {
                    e.printStackTrace()
                    error = e
                }
            }
        } else {
            if (localPort == null) {
                try {
                    val socket = DatagramSocket(port)
                    this@UdpSocket.socket = socket
                    localPort = socket.localPort
                    startReceiveThread()
                } catch (e: SocketException) {
                    e.printStackTrace()
                    error = e
                }
            } else {
                if (port != localPort) {
                    close()
                }
                try {
                    val socket = DatagramSocket(port)
                    this@UdpSocket.socket = socket
                    localPort = socket.localPort
                    startReceiveThread()
                } catch (e: SocketException) {
                    e.printStackTrace()
                    error = e
                }
            }
        }
        return Pair(localPort, error?.localizedMessage)
    }

    /**
     * Interrupting does not unblock DatagramSocket.receive; closing the socket is what ends the
     * loop. The socket field is kept, so a later send fails with the closed socket's error.
     */
    fun close() {
        running = false
        try {
            receiveThread?.interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        socket?.close()
        localPort = null
    }

    fun send(address: String, port: Int, message: ByteArray, offset: Int, length: Int): String? {
        FinAppTrace.d(TAG, "sendMessage : $address, $port, $message, $offset, $length")
        return try {
            // Host names are resolved here, which can mean a DNS lookup on the calling thread.
            val inetAddress = InetAddress.getByName(address)
            val datagramPacket = DatagramPacket(message, offset, length, inetAddress, port)
            (socket ?: throw SocketException("Socket is not bound")).send(datagramPacket)
            if (FinAppTrace.isLogEnable()) {
                FinAppTrace.d(TAG, "sendMessage succeed : ${String(message)}, $address, $port")
            }
            null
        } catch (e: Exception) {
            if (FinAppTrace.isLogEnable()) {
                FinAppTrace.d(TAG, "sendMessage failed : ${String(message)}, $address, $port")
            }
            // A null return means success; otherwise this is the exception message, or empty text
            // when it has none.
            e.message ?: ""
        }
    }

}
