/*
 * Shadows Android's local server and client sockets with TCP loopback sockets, so code using named
 * local sockets can run under Robolectric. A shadowed LocalServerSocket opens a ServerSocket on a
 * free port and records that port under its name in a shared map. A shadowed LocalSocket looks the
 * name up on connect and opens a TCP socket to that port. accept hands each accepted TCP socket to
 * a new LocalSocket's shadow, so both ends read and write plain socket streams. A server must
 * therefore exist before any client connects to its name.
 */
package com.syvonix.lib.applet.remotedebug

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

/**
 * Robolectric has no local (abstract) sockets: here a local server socket listens on a port of
 * 127.0.0.1 registered under its name, and a local socket connecting to that name connects there.
 */
@Implements(LocalServerSocket::class)
class LoopbackLocalServerSocket {
    private lateinit var server: ServerSocket

    @Implementation
    protected fun __constructor__(name: String) {
        // Port 0 lets the system pick a free port; the backlog is 50, and the socket is bound to
        // the loopback address only.
        server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // A second server of the same name replaces the port recorded for the first.
        ports[name] = server.localPort
    }

    @Implementation
    protected fun accept(): LocalSocket =
        LocalSocket().also { Shadow.extract<LoopbackLocalSocket>(it).socket = server.accept() }

    companion object {
        /**
         * Shared by every server and client shadow, and concurrent because the two sides may run
         * on different threads.
         */
        val ports = ConcurrentHashMap<String, Int>()
    }
}

@Implements(LocalSocket::class)
class LoopbackLocalSocket {
    var socket: Socket? = null

    @Implementation
    protected fun connect(endpoint: LocalSocketAddress) {
        // getValue throws NoSuchElementException when no server of that name exists, so connecting
        // to an unknown name fails at once.
        socket = Socket(InetAddress.getLoopbackAddress(), LoopbackLocalServerSocket.ports.getValue(endpoint.name))
    }

    @Implementation
    protected fun isConnected(): Boolean = socket?.isConnected == true

    /**
     * The streams need a socket set by connect or accept; !! throws otherwise.
     */
    @Implementation
    protected fun getInputStream(): InputStream = socket!!.getInputStream()

    @Implementation
    protected fun getOutputStream(): OutputStream = socket!!.getOutputStream()

    /** As on a device, an option needs a connected socket. */
    @Implementation
    protected fun setSoTimeout(timeout: Int) {
        (socket ?: throw IOException("socket not created")).soTimeout = timeout
    }

    @Implementation
    protected fun shutdownInput() = socket!!.shutdownInput()

    @Implementation
    protected fun shutdownOutput() = socket!!.shutdownOutput()

    @Implementation
    protected fun close() {
        // Closing a socket that never connected does nothing.
        socket?.close()
    }
}
