/*
 * Runs `request` against a local echo server that the applet's request domains allow. A successful
 * call must return the server's status, body and headers. The other test calls the same server by
 * a different host name, which the domain list does not include, and expects a refusal. The echo
 * makes the method and the sent data visible in the response.
 */
package com.syvonix.lib.applet.api.request

import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class RequestApiTest {

    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { exchange ->
            val body = (exchange.requestMethod + " " + exchange.requestBody.reader().readText()).toByteArray()
            exchange.responseHeaders.add("Echo", "yes")
            // Status 201 is used so that the test can tell a status passed through from a default
            // 200.
            exchange.sendResponseHeaders(201, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        applet = AppletApiHarness(appRuntimeDomain = """{"service":{"request":["$base"]}}""")
    }

    @After
    fun tearDown() {
        applet.finish()
        server.stop(0)
    }

    @Test
    fun requestReturnsStatusBodyAndHeaders() {
        val result = applet.call("request", """{"url":"$base/echo","method":"POST","data":"hi","header":{"content-type":"text/plain"}}""")
        assertEquals("request:ok", result.getString("errMsg"))
        assertEquals(201, result.getInt("statusCode"))
        assertEquals("POST hi", result.getString("data"))
        // The custom "Echo" response header must come back under its own name in the result's
        // header object.
        assertEquals("yes", result.getJSONObject("header").getString("Echo"))
    }

    @Test
    fun urlOutsideTheRequestDomainsIsRefused() {
        // "localhost" reaches the same server, but the host text differs from the allowed base, so
        // the request must fail.
        val result = applet.call("request", """{"url":"http://localhost:${server.address.port}/echo"}""")
        assertEquals("request:fail url not in domain list", result.getString("errMsg"))
    }
}
