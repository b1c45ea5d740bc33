/*
 * Runs RemoteDebugManager against a local WebSocketServer, with local sockets replaced by the
 * loopback shadows. The first test starts debugging on a channel and expects a connectToChannel
 * message naming that channel. The second also has the server enable the inspector's Network
 * domain, then opens a socket task in the applet and sends on it, expecting the frame to be
 * reported back to the server. Each test stops debugging and idles the harness before the harness
 * is finished.
 */
package com.syvonix.lib.applet.remotedebug

import com.syvonix.lib.applet.WebSocketServer
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoopbackLocalServerSocket::class, LoopbackLocalSocket::class])
class RemoteDebugManagerTest {

    @Test
    fun aDebugSessionJoinsItsChannelOnTheDebugServer() {
        val harness = AppletApiHarness(appId = "debug-app")
        WebSocketServer().use { server ->
            RemoteDebugManager.startDebugging(harness.activity, "channel-7", listOf("${server.origin}/debug"))
            assertNotNull(server.next(harness, "connectToChannel", "channel-7", "sdk"))
            RemoteDebugManager.stopDebugging()
            harness.idle()
        }
        harness.finish()
    }

    @Test
    fun theInspectorOnTheLocalSocketReportsTheAppletsWebSocketFramesToTheDebugServer() {
        WebSocketServer().use { server ->
            val harness = AppletApiHarness(appId = "debug-app",
                appRuntimeDomain = """{"service":{"socket":["${server.origin}"]}}""")
            RemoteDebugManager.startDebugging(harness.activity, "channel-7", listOf("${server.origin}/debug"))
            assertNotNull(server.next(harness, "connectToChannel"))

            // The debug server enables the Network domain of the inspector; its answer comes back.
            server.send("""{"type":0,"data":{"target":"network","data":{"id":1,"method":"Network.enable"}}}""")
            // The answer is matched by the request's id 1 and a result field.
            assertNotNull(server.next(harness, "network", "\"id\":1", "result"))
            // The socket task connects to the same test server, so the frame sent next goes
            // through a real connection.
            harness.call("createSocketTask", """{"socketId":"s1","url":"${server.origin}/ws"}""")
            harness.call("sendSocketMessage", """{"socketId":"s1","data":"hello"}""")
            assertNotNull(server.next(harness, "Network.webSocketFrameSent", "hello"))

            // Debugging is stopped inside use, while the server is still open.
            RemoteDebugManager.stopDebugging()
            harness.idle()
            harness.finish()
        }
    }
}
