/*
 * Opens one outbound TCP connection, checks the port and address first, then reads on the
 * connecting thread and reports each received chunk as Base64 JSON through SocketCallback. connect
 * validates, connects, sets connected and runs receiveLoop, so it returns only when the connection
 * ends. The connected flag is shared by that reading thread and by callers of send and close, and
 * it lets close silence the read failure that closing causes.
 */
package com.syvonix.lib.applet.api.tcp

import android.util.Base64
import com.syvonix.lib.applet.client.FinAppTrace
import org.json.JSONObject
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException

class TcpSocket(val socketId: String, private val callback: SocketCallback) {

    interface SocketCallback {
        fun onConnect(socketId: String)
        fun onError(socketId: String, errMsg: String?, errCode: Int)
        fun onMessage(socketId: String, msg: JSONObject)
        fun onClose(socketId: String)
    }

    /**
     * Set by onConnected and cleared by close or when the peer ends the stream; send and close
     * refuse to act while it is false.
     */
    private var connected = false

    private var socket: Socket? = null

    /**
     * These ports are rejected on top of every port up to 1024 and the range 8000..8100; the
     * short-circuit test in connect builds this array only for ports above 1024.
     */
    private val forbiddenPorts by lazy {
        intArrayOf(
            1099, //RMI服务
            1433, //SQL Server数据库
            1521, //Oracle库
            1719, 1720,//H.323
            1723, //VPN的PPTP协议
            2049, //NFS
            2375, //docker的api
            3128, //squid代理服务
            3306, //Mysql的端口
            3389, //远程桌面(RDP)
            3659, //常见游戏服务器
            4045, 5060, 5061, 5432,//NFS lockd、sip协议、PostgreSQL
            5984, //CouchDB 数据库
            6379, //Redis数据库
            6000, //X服务（X Window）
            6566, //SANE网络扫描服务
            7001, 7002,
            8443, 8888, //Tomcat后台
            9200, //Elasticsearch
            9300, //Elasticsearch
            10051, 10080, //Zabbix等
            11211, //Memcache
            //MongoDB
            27017, 27018, 27019
        )
    }

    /**
     * Reads up to 4096 bytes at a time until end of stream and sends one onMessage per read, so
     * one write by the peer may arrive split, for example 10000 bytes as 4096, 4096 and 1808.
     */
    private fun receiveLoop(socket: Socket) {
        val remoteIp = socket.inetAddress.hostAddress
        val remoteType = if (socket.inetAddress is Inet4Address) "IPv4" else "IPv6"
        val remotePort = socket.port
        val localIp = socket.localAddress.hostAddress
        val localType = if (socket.localAddress is Inet4Address) "IPv4" else "IPv6"
        val localPort = socket.localPort

        var inputStream: InputStream
        try {
            inputStream = socket.getInputStream()
        } catch (ex: Exception) {
            notifyError("recv socket fail: ${ex.message}", -2)
            return
        }
        var n: Int
        val buf = ByteArray(4096)
        try {
            // Only the first n bytes are encoded because buf is reused and may still hold an
            // earlier chunk; both size fields carry n, not the Base64 length.
            while (inputStream.read(buf).also { n = it } != -1) {
                val content = Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)
                val result = JSONObject()
                    .put("message", content)
                    .put(
                        "remoteInfo", JSONObject()
                            .put("address", remoteIp)
                            .put("port", remotePort)
                            .put("family", remoteType)
                            .put("size", n)
                    )
                    .put(
                        "localInfo", JSONObject()
                            .put("address", localIp)
                            .put("port", localPort)
                            .put("family", localType)
                    )
                    .put("size", n)
                callback.onMessage(socketId, result)
            }
            // On end of stream, onError goes out with -2, then connected is cleared so a later
            // close reports -1, and onClose follows.
            notifyError("recv socket fail: remote socket $socketId closed", -2)
            connected = false
            closeSocket()
            notifyClose()
        } catch (ex: Exception) {
            // After close(), connected is already false, so the failure from the closed socket is
            // dropped.
            if (connected) {
                //主动关闭导致的错误不通知
                notifyError("recv socket fail: ${ex.message}", -2)
            }
        }

    }

    private fun onConnected() {
        connected = true
        callback.onConnect(socketId)
    }

    private fun notifyError(msg: String, code: Int) {
        callback.onError(socketId, msg, code)
    }

    private fun notifyClose() {
        callback.onClose(socketId)
    }

    /**
     * Blocks for the whole connection, which is why TcpSocketManager runs it on a pool thread.
     * Codes: -1 already connected, -4 rejected target, 1 lookup failure, 2 bad port, -2 other
     * failures.
     */
    fun connect(address: String, port: Int) {
        val errPrefix = "connect"
        if (connected) {
            notifyError("this socket tcp has already connected", -1)
            return
        }

        //禁止使用1024及以下端口或者内部端口
        if (port <= 1024 ||
            port in forbiddenPorts ||
            port in 8000..8100
        ) {
            FinAppTrace.d("TCPSocket", "connect fail: 禁止的端口")
            notifyError("$errPrefix fail: invalid address $address:$port", -4)
            return
        }
        val tmpIp: InetAddress
        try {
            // Resolving first lets the loopback and wildcard test cover host names as well as
            // literal IPs; rejections made before the socket exists send no onClose.
            tmpIp = InetAddress.getByName(address)
            if (tmpIp.isLoopbackAddress || tmpIp.isAnyLocalAddress) {
                FinAppTrace.d("TCPSocket", "connect fail: 回环地址")
                notifyError("$errPrefix fail: invalid address $address:$port", -4)
                return
            }
        } catch (e: Exception) {
            FinAppTrace.d("TCPSocket", "connect fail: 无法解析ip地址")
            notifyError("$errPrefix socket getaddrinfo fail: ${e.message}", 1)
            return
        }

        try {
            val tmpSocket = Socket(tmpIp, port)
            socket = tmpSocket

            //禁止与本机IP通信
            if (tmpSocket.inetAddress.hostAddress == tmpSocket.localAddress.hostAddress) {
                FinAppTrace.d("TCPSocket", "connect fail: 禁止与本机IP通信")
                notifyError("$errPrefix socket fail: Connection refused", -2)
                closeSocket()
                notifyClose()
                return
            }

            onConnected()
            receiveLoop(tmpSocket)
        } catch (e: Exception) {
            // For example, port 70000 passes every filter above, then the Socket constructor
            // rejects it with IllegalArgumentException, giving code 2; each branch is followed by
            // onClose.
            when (e) {
                is IllegalArgumentException -> notifyError("invalid port \"$port\"", 2)
                is UnknownHostException -> {
                    FinAppTrace.d("TCPSocket", "connect fail: 未知Host")
                    notifyError("$errPrefix socket getaddrinfo fail: ${e.message}", 1)
                }
                else -> notifyError("$errPrefix socket fail: ${e.message}", -2)
            }
            notifyClose()

        }
    }

    fun send(data: ByteArray) {
        if (!connected) {
            notifyError("send socket tcp not call accept or connect", -1)
            return
        }
        socket?.let {
            try {
                it.getOutputStream().write(data)
            } catch (e: Exception) {
                notifyError("send socket fail: ${e.message}", -2)
            }
        }
    }

    /**
     * connected is cleared before closing so receiveLoop drops the resulting read failure; on a
     * socket that never connected, only -1 is reported.
     */
    fun close() {
        if (!connected) {
            notifyError("close socket tcp not call bind or connect", -1)
            return
        }
        connected = false
        closeSocket()
        notifyClose()
    }

    /**
     * Closes without changing connected or sending callbacks, and errors from close are ignored.
     */
    fun closeSocket() {
        try {
            socket?.close()
        } catch (ex: Exception) {

        }
    }

}
