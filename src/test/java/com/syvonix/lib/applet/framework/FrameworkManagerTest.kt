/*
 * Drives the asynchronous FrameworkManager against a local StoreServer. fetchFrameworkInfo reports
 * either through a success lambda with the framework info or through a failure lambda with a
 * message. Both lambdas count down one latch, which fetch waits on. The event callback collects
 * notified event names, so tests can see which steps ran. The cases cover picking the newest
 * version, an encrypted store, skipping the download when a matching archive is already stored, a
 * server with no framework, and a corrupt archive.
 */
package com.syvonix.lib.applet.framework

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/** Fetching the latest framework from the store server, downloading and unzipping it. */
@RunWith(RobolectricTestRunner::class)
class FrameworkManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var server: StoreServer
    private lateinit var store: FinStoreConfig
    /**
     * A thread-safe list, because event names may be added off the test thread while assertions
     * read it.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val eventCallback = object : FinAppletEventCallback {
        override fun onEvent(packName: String, eventName: String, touchable: Boolean) {}
        override fun onEvent(eventName: String, notifyState: Boolean) { events += eventName }
    }
    private var version: String? = null
    private var failure: String? = null
    /**
     * Counted down once by either outcome; a CountDownLatch cannot be reset, so each test does
     * only one fetch.
     */
    private val latch = CountDownLatch(1)

    @Before
    fun setUp() {
        server = StoreServer(folder.root)
        // FinAppClient.init refuses every SDK key; this starts behind it, with what init sets.
        store = StoreFixture.pointAt(server.start())
    }

    @After
    fun tearDown() = server.stop()

    private fun fetch(store: FinStoreConfig = this.store) {
        FrameworkManager(application, StoreFixture.appConfig(), store, eventCallback).fetchFrameworkInfo(
            "app1", "release", "org1", "", false,
            { version = it.version; latch.countDown() }, { failure = it; latch.countDown() })
        // Returns only after one of the two lambdas has counted the latch down, so version or
        // failure is set.
        StoreFixture.awaitOnMainLooper(latch)
    }

    private fun frameworkDir(version: String) = StorageUtil.getFrameworkDir(application, store.storeName, version)

    @Test
    fun latestFrameworkIsDownloadedAndUnzipped() {
        StoreFixture.framework(folder.root, "1.2.0")
        // 1.10.0 must beat 1.2.0, so versions are compared part by part as numbers; compared as
        // strings, "1.2.0" would sort after "1.10.0".
        StoreFixture.framework(folder.root, "1.10.0", mapOf("script/service.html" to "<html>10</html>"))
        fetch()
        assertEquals("1.10.0", version)
        assertEquals("<html>10</html>", File(frameworkDir("1.10.0"), "script/service.html").readText())
        assertTrue(events.containsAll(listOf("get_framework_info_done", "download_framework_done", "unzip_framework_done")))
    }

    @Test
    fun encryptedStoreReadsTheFrameworkInfoToo() {
        StoreFixture.framework(folder.root, "1.3.0")
        // A copy of the config with encryptServerData on; the same server must still give the
        // framework info.
        fetch(store.copy(encryptServerData = true))
        assertEquals("1.3.0", version)
    }

    @Test
    fun archiveWithTheSameMd5IsNotDownloadedAgain() {
        val zip = StoreFixture.framework(folder.root, "1.4.0")
        val archives = File(StorageUtil.getFrameworkDirPath(application, store.storeName)).apply { mkdirs() }
        // The copy has the same bytes as the server's archive, so its md5 matches and the fetch
        // must skip the download step.
        zip.copyTo(File(archives, "framework-1.4.0-1.zip"), overwrite = true)
        fetch()
        assertEquals("1.4.0", version)
        assertFalse(events.contains("download_framework_start"))
    }

    @Test
    fun noFrameworkOnTheServerFails() {
        fetch()
        // An empty server folder makes the info request fail, and the failure lambda receives this
        // fixed message.
        assertEquals("基础库详情接口请求失败", failure)
    }

    @Test
    fun corruptArchiveFailsToUnzip() {
        File(folder.root, "framework").mkdirs()
        File(folder.root, "framework/framework-1.5.0.zip").writeText("not a zip")
        fetch()
        assertEquals("基础库解压失败", failure)
    }
}
