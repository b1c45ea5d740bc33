package com.syvonix.lib.applet.remotedebug

import android.net.LocalSocket
import android.net.LocalSocketAddress
import okhttp3.Dns
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/**
 * Lets OkHttp reach local (abstract) sockets such as the web view's DevTools socket: a URL built
 * with [buildUrl] names the socket as its host, [lookup] keeps that name on the address, and the
 * sockets this factory creates connect to the local socket of that name.
 */
class DebugDnsSocketFactory : SocketFactory(), Dns {

    fun buildUrl(socketName: String, path: String, subPath: String?, id: String?): String {
        val url = StringBuilder("http://").append(socketName).append('/').append(path)
        if (subPath != null) {
            url.append('/').append(subPath)
        }
        if (id != null) {
            url.append('/').append(id)
        }
        return url.toString()
    }

    override fun lookup(hostname: String): List<InetAddress> {
        return listOf(InetAddress.getByAddress(hostname, InetAddress.getLoopbackAddress().address))
    }

    override fun createSocket(): Socket = LocalSocketAdapter()

    override fun createSocket(host: String, port: Int): Socket =
        LocalSocketAdapter().apply { connect(InetSocketAddress.createUnresolved(host, port)) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress?, localPort: Int): Socket =
        createSocket(host, port)

    override fun createSocket(host: InetAddress, port: Int): Socket =
        LocalSocketAdapter().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress?, localPort: Int): Socket =
        createSocket(address, port)

    /**
     * A Socket whose connection is a local socket named after the address's host.
     */
    private class LocalSocketAdapter : Socket() {

        private val localSocket = LocalSocket()
        private var closed = false
        private var inputShutdown = false
        private var outputShutdown = false
        private var timeoutMillis = 0

        override fun connect(endpoint: SocketAddress) {
            connect(endpoint, 0)
        }

        override fun connect(endpoint: SocketAddress, timeout: Int) {
            val name = (endpoint as InetSocketAddress).hostString
            localSocket.connect(LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT))
            localSocket.soTimeout = timeoutMillis
        }

        override fun getInputStream(): InputStream = localSocket.inputStream

        override fun getOutputStream(): OutputStream = localSocket.outputStream

        override fun isConnected(): Boolean = localSocket.isConnected

        override fun isClosed(): Boolean = closed

        /** OkHttp sets it before connecting, when a local socket has no descriptor to take it yet. */
        override fun setSoTimeout(timeout: Int) {
            timeoutMillis = timeout
            if (localSocket.isConnected) {
                localSocket.soTimeout = timeout
            }
        }

        override fun getSoTimeout(): Int = timeoutMillis

        override fun shutdownInput() {
            inputShutdown = true
            localSocket.shutdownInput()
        }

        override fun shutdownOutput() {
            outputShutdown = true
            localSocket.shutdownOutput()
        }

        override fun isInputShutdown(): Boolean = inputShutdown

        override fun isOutputShutdown(): Boolean = outputShutdown

        @Synchronized
        override fun close() {
            if (closed) {
                return
            }
            closed = true
            try {
                localSocket.close()
            } catch (e: IOException) {
            }
        }
    }
}
