package com.syvonix.lib.applet.remotedebug2

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoopbackLocalServerSocket::class, LoopbackLocalSocket::class])
class RemoteDebugManagerTest {

    /**
     * A web socket server on 127.0.0.1 that keeps every text frame it receives; it sends to the
     * first peer, the debug session.
     */
    private class DebugServer : Closeable {
        private val socket = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        private val received = LinkedBlockingQueue<String>()
        private val session = CompletableFuture<OutputStream>()
        val origin = "ws://127.0.0.1:${socket.localPort}"

        init {
            thread(isDaemon = true) {
                runCatching { while (true) socket.accept().let { thread(isDaemon = true) { runCatching { serve(it) } } } }
            }
        }

        private fun serve(client: Socket) = client.use {
            val input = DataInputStream(client.getInputStream())
            val key = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
                .first { it.startsWith("Sec-WebSocket-Key:", ignoreCase = true) }.substringAfter(':').trim()
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            client.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            session.complete(client.getOutputStream())
            // Reads until the peer closes.
            while (input.readUnsignedByte() and 0x0f != 8) {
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

        /** Sends a short text frame to the debug session. */
        fun send(text: String) {
            val output = session.get(10, TimeUnit.SECONDS)
            output.write(byteArrayOf(0x81.toByte(), text.length.toByte()) + text.toByteArray())
            output.flush()
        }

        /** The first frame received within 10 s that holds every one of [parts]. */
        fun next(harness: AppletApiHarness, vararg parts: String): String? {
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                harness.idle()
                val message = received.poll(10, TimeUnit.MILLISECONDS) ?: continue
                if (parts.all { it in message }) return message
            }
            return null
        }

        override fun close() = socket.close()
    }

    @Test
    fun aDebugSessionJoinsItsChannelOnTheDebugServer() {
        val harness = AppletApiHarness(appId = "debug-app")
        DebugServer().use { server ->
            RemoteDebugManager.startDebugging(harness.activity, "channel-7", listOf("${server.origin}/debug"))
            assertNotNull(server.next(harness, "connectToChannel", "channel-7", "sdk"))
            RemoteDebugManager.stopDebugging()
            harness.idle()
        }
        harness.finish()
    }

    @Test
    fun theInspectorOnTheLocalSocketReportsTheAppletsWebSocketFramesToTheDebugServer() {
        DebugServer().use { server ->
            val harness = AppletApiHarness(appId = "debug-app",
                appRuntimeDomain = """{"service":{"socket":["${server.origin}"]}}""")
            RemoteDebugManager.startDebugging(harness.activity, "channel-7", listOf("${server.origin}/debug"))
            assertNotNull(server.next(harness, "connectToChannel"))

            // The debug server enables the Network domain of the inspector; its answer comes back.
            server.send("""{"type":0,"data":{"target":"network","data":{"id":1,"method":"Network.enable"}}}""")
            assertNotNull(server.next(harness, "network", "\"id\":1", "result"))
            harness.call("createSocketTask", """{"socketId":"s1","url":"${server.origin}/ws"}""")
            harness.call("sendSocketMessage", """{"socketId":"s1","data":"hello"}""")
            assertNotNull(server.next(harness, "Network.webSocketFrameSent", "hello"))

            RemoteDebugManager.stopDebugging()
            harness.idle()
            harness.finish()
        }
    }
}
