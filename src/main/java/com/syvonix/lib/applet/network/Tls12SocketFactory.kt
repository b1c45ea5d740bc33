/*
 * Wraps the default TLS context's socket factory and, only on devices below API 21, limits each
 * SSLSocket it creates to TLSv1.2. Every createSocket overload gets its socket from the delegate
 * and then passes it through enableTls12. Cipher suite queries go straight to the delegate,
 * unchanged.
 */
package com.syvonix.lib.applet.network

import android.os.Build
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * API 21以下的SSLSocket只启用TLSv1.2
 */
class Tls12SocketFactory constructor() : SSLSocketFactory() {

    private companion object

    private val protocols = arrayOf("TLSv1.2")

    /**
     * Initialising with three nulls makes the context use the platform's default key managers,
     * trust managers and secure random source.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").also {
        it.init(null, null, null)
    }.socketFactory

    /**
     * On API 21 and above, or for a socket that is not an SSLSocket, the socket is returned
     * unchanged.
     */
    private fun enableTls12(socket: Socket): Socket {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && socket is SSLSocket) {
            socket.enabledProtocols = protocols
        }
        return socket
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    /**
     * Layers TLS over the already connected socket s. When autoClose is true, closing the returned
     * socket also closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val socket = delegate.createSocket(s, host, port, autoClose)
        return enableTls12(socket)
    }

    override fun createSocket(host: String, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return enableTls12(socket)
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(host, port, localHost, localPort)
        return enableTls12(socket)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return enableTls12(socket)
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(address, port, localAddress, localPort)
        return enableTls12(socket)
    }

}
