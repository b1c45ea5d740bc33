/*
 * Checks a socket task's lifecycle against a local WebSocket server, and checks that a URL outside
 * the socket domain list is refused. The server and harness are built as fields, so each test gets
 * fresh ones and tearDown closes both.
 */
package com.syvonix.lib.applet.api.websocket

import com.syvonix.lib.applet.WebSocketServer
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSocketModuleTest {

    private val server = WebSocketServer()
    private val applet = AppletApiHarness(appRuntimeDomain = """{"service":{"socket":["${server.origin}"]}}""")

    @After
    fun tearDown() {
        applet.finish()
        server.close()
    }

    @Test
    fun socketTaskConnectsSendsAndCloses() {
        val url = "${server.origin}/ws"
        assertEquals("createSocketTask:ok", applet.call("createSocketTask", """{"socketId":"s1","url":"$url"}""").getString("errMsg"))
        assertEquals("sendSocketMessage:ok", applet.call("sendSocketMessage", """{"socketId":"s1","data":"hello"}""").getString("errMsg"))
        // server.next is given the harness and the expected text, and what it returns must be the
        // message sent.
        assertEquals("hello", server.next(applet, "hello"))
        assertEquals("closeSocket:ok", applet.call("closeSocket", """{"socketId":"s1"}""").getString("errMsg"))
        // After closing, the id is gone, so a second close fails.
        assertEquals("WebSocket with socketId s1 does not exist",
            applet.call("closeSocket", """{"socketId":"s1"}""").getString("errMsg"))
    }

    @Test
    fun socketOutsideTheSocketDomainsIsRefused() {
        assertEquals("createSocketTask:fail url not in domain list",
            applet.call("createSocketTask", """{"socketId":"s2","url":"${server.origin.replace("127.0.0.1", "localhost")}/ws"}""").getString("errMsg"))
    }
}
