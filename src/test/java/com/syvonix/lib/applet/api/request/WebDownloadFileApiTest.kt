/*
 * A local server answers /file.txt at once with the body downloaded. It holds /slow open until
 * release is counted down, and arrived marks that the request got there. The first test reads the
 * result's tempFilePath back with readFile, and the second aborts the held download and expects
 * its callback to fail. tearDown opens release before stopping the server, so a held handler
 * returns.
 */
package com.syvonix.lib.applet.api.request

import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.model.Event
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** downloadFile and taskAbort as an H5 web view calls them, through the web API manager. */
@RunWith(RobolectricTestRunner::class)
class WebDownloadFileApiTest {

    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var applet: AppletApiHarness
    private val arrived = CountDownLatch(1)
    private val release = CountDownLatch(1)

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A pooled executor keeps the held /slow handler from blocking other exchanges.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/file.txt") { exchange ->
            val body = "downloaded".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/slow") { exchange ->
            arrived.countDown()
            release.await(5, TimeUnit.SECONDS)
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        // Only the download domain list is set, and it names the server's origin.
        applet = AppletApiHarness(appRuntimeDomain = """{"service":{"download":["$base"]}}""")
    }

    @After
    fun tearDown() {
        release.countDown()
        applet.finish()
        server.stop(0)
    }

    @Test
    fun downloadFromH5LandsInATempFile() {
        val result = applet.callWeb("downloadFile", """{"url":"$base/file.txt"}""")
        assertEquals(200, result.getInt("statusCode"))
        // The temp path from the web call can be read through the applet's own file API.
        assertEquals("downloaded", applet.call("readFile",
            """{"filePath":"${result.getString("tempFilePath")}","encoding":"utf8"}""").getString("data"))
    }

    @Test
    fun abortingARunningH5DownloadFailsIt() {
        val id = applet.bridge.nextId()
        applet.webApiManager.invokeAsync(Event("downloadFile", """{"url":"$base/slow","taskId":"d1"}""", id), applet.bridge)
        // Waiting for arrived puts the abort after the download has started.
        arrived.await(5, TimeUnit.SECONDS)
        // type and taskId together name the task started with taskId d1.
        applet.webApiManager.invokeAsync(Event("taskAbort", """{"type":"downloadFile","taskId":"d1"}""", applet.bridge.nextId()), applet.bridge)
        assertEquals("downloadFile:fail", applet.bridge.await(id, 5000, applet).getString("errMsg"))
    }
}
