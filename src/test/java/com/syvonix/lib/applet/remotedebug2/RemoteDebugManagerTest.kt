package com.syvonix.lib.applet.remotedebug2

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.Closeable
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RemoteDebugManagerTest {

    /** A debug server on 127.0.0.1 that accepts one web socket and keeps the first text frame it receives. */
    private class DebugServer : Closeable {
        private val socket = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val received = LinkedBlockingQueue<String>()
        val url = "ws://127.0.0.1:${socket.localPort}/debug"

        init {
            thread(isDaemon = true) { runCatching { serve() } }
        }

        private fun serve() = socket.accept().use { client ->
            val input = DataInputStream(client.getInputStream())
            val key = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
                .first { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }.substringAfter(':').trim()
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            client.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            input.readUnsignedByte()
            val length = when (val short = input.readUnsignedByte() and 0x7f) {
                126 -> input.readUnsignedShort()
                127 -> input.readLong().toInt()
                else -> short
            }
            val mask = ByteArray(4).also { input.readFully(it) }
            val data = ByteArray(length).also { input.readFully(it) }
            received += String(ByteArray(length) { (data[it].toInt() xor mask[it % 4].toInt()).toByte() })
            // Lingers until the client closes, so the session stays open while the test reads.
            while (input.read() >= 0) { }
        }

        private fun readLine(input: DataInputStream): String {
            val line = StringBuilder()
            while (true) {
                val c = input.readUnsignedByte().toChar()
                if (c == '\n') return line.toString().trimEnd('\r')
                line.append(c)
            }
        }

        override fun close() = socket.close()
    }

    @Test
    fun aDebugSessionJoinsItsChannelOnTheDebugServer() {
        val harness = AppletApiHarness(appId = "debug-app")
        DebugServer().use { server ->
            RemoteDebugManager.startDebugging(harness.activity, "channel-7", listOf(server.url))

            var message: String? = null
            val end = System.currentTimeMillis() + 10_000
            while (message == null && System.currentTimeMillis() < end) {
                harness.idle()
                message = server.received.poll(10, TimeUnit.MILLISECONDS)
            }
            RemoteDebugManager.stopDebugging()
            harness.idle()

            assertNotNull(message)
            assertTrue(message, listOf("connectToChannel", "channel-7", "sdk").all { it in message!! })
        }
        harness.finish()
    }
}
