/*
 * Serves a fixed file from a local HTTP server and allows that server as a download domain for the
 * applet. The tests then check that `downloadFile` saves the file to a temporary path the file API
 * can read. They also check that a malformed URL is refused. `tearDown` finishes the applet before
 * stopping the server.
 */
package com.syvonix.lib.applet.api.request

import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class DownloadFileApiTest {

    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/file.txt") { exchange ->
            val body = "downloaded".toByteArray()
            // The length sent matches the body, so the client reads exactly the "downloaded"
            // bytes.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // Only this base is listed under download, so the applet may fetch from the test server.
        applet = AppletApiHarness(appRuntimeDomain = """{"service":{"download":["$base"]}}""")
    }

    @After
    fun tearDown() {
        applet.finish()
        server.stop(0)
    }

    @Test
    fun downloadLandsInATempFileTheFileApiReads() {
        val result = applet.call("downloadFile", """{"url":"$base/file.txt"}""")
        assertEquals(200, result.getInt("statusCode"))
        val tempFilePath = result.getString("tempFilePath")
        // The temporary path uses the `finfile` scheme, a `tmp_` name with digits, and the
        // source's `.txt` extension.
        assertTrue(tempFilePath, tempFilePath.matches(Regex("finfile://tmp_\\d+\\.txt")))
        // Reading the path back through `readFile` proves that the downloaded bytes landed where
        // the returned path points.
        assertEquals("downloaded", applet.call("readFile", """{"filePath":"$tempFilePath","encoding":"utf8"}""").getString("data"))
    }

    @Test
    fun malformedUrlFails() {
        // The failure message repeats the rejected URL text inside the parentheses.
        assertEquals("downloadFile:fail Not a web url(no url)",
            applet.call("downloadFile", """{"url":"no url"}""").getString("errMsg"))
    }
}
