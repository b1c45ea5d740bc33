/*
 * Each accepted connection gets its own daemon thread. That thread does the upgrade handshake,
 * hands its output stream to session, then reads frames into the shared received queue until a
 * close frame arrives. send waits on session, and next drains received while idling the harness
 * between polls.
 */
package com.syvonix.lib.applet

import com.syvonix.lib.applet.main.AppletApiHarness
import java.io.Closeable
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * A web socket server on 127.0.0.1 that keeps every text frame it receives from its peers; it
 * sends to the first peer (a debug session).
 */
class WebSocketServer : Closeable {
    private val socket = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    private val received = LinkedBlockingQueue<String>()
    /**
     * Only the first peer completes it; later handshakes find it already done, so send always
     * writes to that first peer.
     */
    private val session = CompletableFuture<OutputStream>()
    val origin = "ws://127.0.0.1:${socket.localPort}"

    init {
        // The accept loop ends when close shuts the socket and accept throws; runCatching swallows
        // that exception.
        thread(isDaemon = true) {
            runCatching { while (true) socket.accept().let { thread(isDaemon = true) { runCatching { serve(it) } } } }
        }
    }

    private fun serve(client: Socket) = client.use {
        val input = DataInputStream(client.getInputStream())
        // Header lines are read up to the blank line; a missing Sec-WebSocket-Key header throws
        // and ends that peer's thread.
        val key = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
            .first { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }.substringAfter(':').trim()
        // The accept value is the Base64 SHA-1 of the key plus the fixed GUID the WebSocket
        // protocol defines.
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        client.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
            "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
        session.complete(client.getOutputStream())
        // Reads until the peer closes.
        while (input.readUnsignedByte() and 0x0f != 8) {
            // The low seven bits give the length; 126 and 127 mean that a 16-bit or a 64-bit
            // length follows.
            val length = when (val short = input.readUnsignedByte() and 0x7f) {
                126 -> input.readUnsignedShort()
                127 -> input.readLong().toInt()
                else -> short
            }
            val mask = ByteArray(4).also { input.readFully(it) }
            val data = ByteArray(length).also { input.readFully(it) }
            received += String(ByteArray(length) { (data[it].toInt() xor mask[it % 4].toInt()).toByte() })
        }
    }

    private fun readLine(input: DataInputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.readUnsignedByte().toChar()
            if (c == '\n') return line.toString().trimEnd('\r')
            line.append(c)
        }
    }

    /** Sends a short text frame to the first peer. */
    fun send(text: String) {
        val output = session.get(10, TimeUnit.SECONDS)
        // 0x81 marks a final text frame. The length sits in one byte and no mask is sent, so only
        // texts under 126 bytes fit.
        output.write(byteArrayOf(0x81.toByte(), text.length.toByte()) + text.toByteArray())
        output.flush()
    }

    /** The first frame received within 10 s that holds every one of [parts]. */
    fun next(harness: AppletApiHarness, vararg parts: String): String? {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            harness.idle()
            // Frames that lack any of parts are taken off the queue and dropped.
            val message = received.poll(10, TimeUnit.MILLISECONDS) ?: continue
            if (parts.all { it in message }) return message
        }
        return null
    }

    override fun close() = socket.close()
}
