/*
 * Runs the blocking FrameworkManagerSync.fetchFrameworkInfo against a local StoreServer that
 * serves files from a temporary folder. The returned result object is checked directly, with no
 * callbacks or latch. StoreFixture.framework places a versioned archive on the server. A
 * successful fetch puts the version in data and unzips the archive into the store's framework
 * directory for that version. A failure leaves data null and fills in error.
 */
package com.syvonix.lib.applet.framework

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The blocking framework fetch the normal download pipeline runs on its worker thread. */
@RunWith(RobolectricTestRunner::class)
class FrameworkManagerSyncTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var server: StoreServer
    private lateinit var store: FinStoreConfig

    @Before
    fun setUp() {
        server = StoreServer(folder.root)
        // FinAppClient.init refuses every SDK key; this starts behind it, with what init sets.
        store = StoreFixture.pointAt(server.start())
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Each call builds a new FrameworkManagerSync, so nothing in memory carries over from one
     * fetch to the next.
     */
    private fun fetch() = FrameworkManagerSync(application, StoreFixture.appConfig(), store, null)
        .fetchFrameworkInfo("app1", "release", "org1", "", true)

    @Test
    fun latestFrameworkIsDownloadedAndUnzipped() {
        StoreFixture.framework(folder.root, "2.1.0", mapOf("script/service.html" to "<html>21</html>"))
        assertEquals("2.1.0", fetch().data!!.version)
        // The unzip target is derived from the store name and the version.
        val dir = StorageUtil.getFrameworkDir(application, store.storeName, "2.1.0")
        assertEquals("<html>21</html>", File(dir, "script/service.html").readText())

        // The stored archive is up to date, so it is unzipped again without a download.
        dir.deleteRecursively()
        assertEquals("2.1.0", fetch().data!!.version)
        assertEquals("<html>21</html>", File(dir, "script/service.html").readText())
    }

    @Test
    fun noFrameworkOnTheServerGivesItsError() {
        val result = fetch()
        assertNull(result.data)
        // With no framework folder at all, the server's 404 and its error code come through in
        // result.error.
        assertEquals("BASIC_NOT_EXIST", result.error!!.errcode)
        assertEquals(404, result.error!!.httpStatusCode)
    }

    @Test
    fun corruptArchiveFailsToUnzip() {
        File(folder.root, "framework").mkdirs()
        // A file named like version 2.2.0's archive but holding plain text makes the unzip step
        // fail.
        File(folder.root, "framework/framework-2.2.0.zip").writeText("not a zip")
        assertEquals("基础库解压失败", fetch().error!!.error)
    }
}
