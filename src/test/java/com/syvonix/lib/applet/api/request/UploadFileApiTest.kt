/*
 * Checks uploadFile against a local HTTP server whose /up handler keeps the whole request body as
 * text and answers 200 with the body stored. Each test reads received after the call returns to
 * see what reached the server. The private-data test relies on received staying empty when a call
 * is refused.
 */
package com.syvonix.lib.applet.api.request

import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UploadFileApiTest {

    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var applet: AppletApiHarness
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    @Volatile
    private var received = ""

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/up") { exchange ->
            received = exchange.requestBody.reader().readText()
            val body = "stored".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        applet = AppletApiHarness(appRuntimeDomain = """{"service":{"upload":["$base"]}}""")
    }

    @After
    fun tearDown() {
        applet.finish()
        server.stop(0)
    }

    @Test
    fun userFileIsPostedAsMultipartWithFormData() {
        // The file must exist in user storage before it can be uploaded.
        applet.callSync("writeFileSync", """{"filePath":"finfile://usr/u.txt","data":"payload","encoding":"utf8"}""")
        val result = applet.call("uploadFile", """{"url":"$base/up","filePath":"finfile://usr/u.txt","name":"file","formData":{"k":"v"}}""")
        assertEquals("uploadFile:ok", result.getString("errMsg"))
        assertEquals(200, result.getInt("statusCode"))
        assertEquals("stored", result.getString("data"))
        // The part's filename is the last segment of filePath, u.txt, and its name comes from the
        // name field.
        assertTrue(received, received.contains("name=\"file\"; filename=\"u.txt\"") && received.contains("payload"))
        // Each formData entry becomes its own part, named after its key.
        assertTrue(received, received.contains("name=\"k\"") && received.contains("v"))
    }

    @Test
    fun missingNameFails() {
        // Without a name the call fails.
        assertEquals("uploadFile:fail", applet.call("uploadFile", """{"url":"$base/up","filePath":"finfile://usr/u.txt"}""").getString("errMsg"))
    }

    @Test
    fun aFilePathUploadsOnlyFilesOutsideTheAppsPrivateData() {
        // A file under the app's database directory stands for private app data, and its parent
        // directory may not exist yet.
        val database = applet.activity.getDatabasePath("private.db").apply { parentFile!!.mkdirs(); writeText("secret") }
        assertEquals("uploadFile:fail", applet.call("uploadFile", """{"url":"$base/up","filePath":"file:${database.path}","name":"file"}""").getString("errMsg"))
        // received is still empty here, since a refused upload never reaches the server.
        assertFalse(received, received.contains("secret"))

        // A temp file lives in the JVM's temp directory, outside the app's data, so the same call
        // is allowed.
        val outside = File.createTempFile("shared", ".txt").apply { writeText("public") }
        assertEquals("uploadFile:ok", applet.call("uploadFile", """{"url":"$base/up","filePath":"file:${outside.path}","name":"file"}""").getString("errMsg"))
        assertTrue(received, received.contains("public"))
    }
}
