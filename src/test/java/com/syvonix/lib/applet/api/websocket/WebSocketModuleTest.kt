package com.syvonix.lib.applet.api.websocket

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WebSocketModuleTest {

    private lateinit var server: ServerSocket
    private lateinit var applet: AppletApiHarness
    private val firstText = CompletableFuture<String>()

    @Before
    fun setUp() {
        server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        // One WebSocket peer: the handshake, then the first (masked) text frame it receives.
        thread(isDaemon = true) {
            runCatching {
                server.accept().use { socket ->
                    val input = DataInputStream(socket.getInputStream())
                    val request = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
                    val key = request.first { it.startsWith("Sec-WebSocket-Key:", true) }.substringAfter(":").trim()
                    val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
                    socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n" +
                        "Connection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
                    input.readUnsignedByte()
                    val length = input.readUnsignedByte() and 0x7f
                    val mask = ByteArray(4).also { input.readFully(it) }
                    val payload = ByteArray(length).also { input.readFully(it) }
                    firstText.complete(String(ByteArray(length) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() }))
                    Thread.sleep(200)
                }
            }.onFailure { firstText.completeExceptionally(it) }
        }
        applet = AppletApiHarness(appRuntimeDomain = """{"service":{"socket":["ws://127.0.0.1:${server.localPort}"]}}""")
    }

    private fun readLine(input: DataInputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.readUnsignedByte().toChar()
            if (c == '\n') return line.toString().trimEnd('\r')
            line.append(c)
        }
    }

    @After
    fun tearDown() {
        applet.finish()
        server.close()
    }

    @Test
    fun socketTaskConnectsSendsAndCloses() {
        val url = "ws://127.0.0.1:${server.localPort}/ws"
        assertEquals("createSocketTask:ok", applet.call("createSocketTask", """{"socketId":"s1","url":"$url"}""").getString("errMsg"))
        assertEquals("sendSocketMessage:ok", applet.call("sendSocketMessage", """{"socketId":"s1","data":"hello"}""").getString("errMsg"))
        assertEquals("hello", firstText.get(5, TimeUnit.SECONDS))
        assertEquals("closeSocket:ok", applet.call("closeSocket", """{"socketId":"s1"}""").getString("errMsg"))
        assertEquals("WebSocket with socketId s1 does not exist",
            applet.call("closeSocket", """{"socketId":"s1"}""").getString("errMsg"))
    }

    @Test
    fun socketOutsideTheSocketDomainsIsRefused() {
        assertEquals("createSocketTask:fail url not in domain list",
            applet.call("createSocketTask", """{"socketId":"s2","url":"ws://localhost:${server.localPort}/ws"}""").getString("errMsg"))
    }
}
