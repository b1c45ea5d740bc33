/*
 * Drives a UDP socket through create, bind, send and close against a peer socket on the loopback
 * address, and checks that a send without a port fails. The peer receives ping from a Base64
 * message, so the message is decoded before it goes out.
 */
package com.syvonix.lib.applet.api.udp

import android.util.Base64
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class UdpApiTest {

    private lateinit var peer: DatagramSocket
    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        // Port 0 picks a free port, and the 5000 ms timeout makes receive throw instead of hanging
        // if nothing arrives.
        peer = DatagramSocket(0, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 5000 }
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
        peer.close()
    }

    @Test
    fun boundSocketSendsADatagramAndCloses() {
        assertEquals("createUDPSocket:ok", applet.callSync("createUDPSocket", """{"socketId":"u1"}""")!!.getString("errMsg"))
        // Binding without a port gives the socket a free port, reported back as a positive number.
        assertTrue(applet.callSync("bindUDPPort", """{"socketId":"u1"}""")!!.getInt("port") > 0)
        // NO_WRAP keeps line breaks out of the text placed in the JSON.
        val message = Base64.encodeToString("ping".toByteArray(), Base64.NO_WRAP)
        assertEquals("sendUDPMessage:ok", applet.callSync("sendUDPMessage",
            """{"socketId":"u1","address":"127.0.0.1","port":${peer.localPort},"message":"$message"}""")!!.getString("errMsg"))
        // 16 bytes is room enough for ping, and packet.length is set to the bytes received.
        val packet = DatagramPacket(ByteArray(16), 16)
        peer.receive(packet)
        assertEquals("ping", String(packet.data, 0, packet.length))
        assertEquals("closeUDPSocket:ok", applet.callSync("closeUDPSocket", """{"socketId":"u1"}""")!!.getString("errMsg"))
        // Once closed, the id no longer sends.
        assertTrue(applet.callSync("sendUDPMessage",
            """{"socketId":"u1","address":"127.0.0.1","port":${peer.localPort},"message":"$message"}""")!!
            .getString("errMsg").startsWith("sendUDPMessage:fail"))
    }

    @Test
    fun sendWithoutAPortFails() {
        applet.callSync("createUDPSocket", """{"socketId":"u2"}""")
        // A missing port is reported as -1.
        assertEquals("sendUDPMessage:fail port is -1",
            applet.callSync("sendUDPMessage", """{"socketId":"u2","address":"127.0.0.1","message":"AA=="}""")!!.getString("errMsg"))
    }
}
