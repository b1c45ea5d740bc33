/*
 * Tests FinAppDownloader against a local StoreServer that serves a fixture applet zip (version
 * 2.0.0) and a sub-package archive, both written into a temporary folder. setUp builds the
 * fixture, starts the server and points a store config at it. Each test first fetches the applet's
 * metadata through AppletInfoLoader, then downloads it synchronously, asynchronously or by
 * sub-package and checks the file or error it gets back. Asynchronous answers come on the main
 * looper, so those tests wait through StoreFixture.awaitOnMainLooper. tearDown deletes the stored
 * applet record and stops the server.
 */
package com.syvonix.lib.applet.download

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch

/** Downloading an applet's package and sub-packages from the store server, and the local archives. */
@RunWith(RobolectricTestRunner::class)
class FinAppDownloaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var server: StoreServer
    private lateinit var store: FinStoreConfig
    private lateinit var zip: File
    private lateinit var downloader: FinAppDownloader

    @Before
    fun setUp() {
        zip = StoreFixture.applet(folder.root, "app1", version = "2.0.0")
        // The sub-package archive that the sub-package tests download; its name sub1.zip is what
        // subPackageIsDownloadedUnderItsFileName expects back.
        StoreFixture.zip(File(folder.root, "applets/app1/packages/sub1.zip"), mapOf("sub1/page.js" to "Page({})"))
        server = StoreServer(folder.root)
        // FinAppClient.init refuses every SDK key; this starts behind it, with what init sets.
        store = StoreFixture.pointAt(server.start())
        downloader = FinAppDownloader(application, StoreFixture.appConfig(), store)
    }

    @After
    fun tearDown() {
        // Removes the record saved by cachedAppletIsFoundLocallyWhileItsArchiveExists, so that
        // record is not found by a later test.
        StoreManager.getInstance(application).appletStore.delete("app1")
        server.stop()
    }

    /**
     * Queries the release metadata from the server; the !! fails the test if the server answers
     * with no applet.
     */
    private fun applet(): FinApplet =
        AppletInfoLoader(application, StoreFixture.appConfig(), store).queryApplet("app1", "release", null, null, null).data!!

    /**
     * Records either the file or the error code and releases the latch once; progress reports are
     * ignored.
     */
    private class Callback : FinCallback<File> {
        val latch = CountDownLatch(1)
        var file: File? = null
        var code = 0
        override fun onSuccess(result: File) { file = result; latch.countDown() }
        override fun onError(code: Int, error: String?) { this.code = code; latch.countDown() }
        override fun onProgress(status: Int, info: String?) {}
    }

    @Test
    fun downloadAppletSyncStoresThePackageUnderVersionAndMd5() {
        val applet = applet()
        val file = downloader.downloadAppletSync(applet).data!!
        assertArrayEquals(zip.readBytes(), file.readBytes())
        // The path ends in version, then md5, then appId plus .zip, for example
        // .../2.0.0/<fileMd5>/app1.zip.
        assertTrue(file.path.endsWith("2.0.0/${applet.fileMd5}/app1.zip"))
    }

    @Test
    fun aSyncDownloadQueuedBehindOneOfTheSameUrlGetsItsFile() {
        val applet = applet()
        downloader.downloadAppletAsync(applet, Callback())
        var file: File? = null
        val done = CountDownLatch(1)
        val sync = Thread { file = downloader.downloadAppletSync(applet).data; done.countDown() }.apply { start() }
        // The first download is answered on the main looper, so it stays queued until that runs.
        while (sync.isAlive && sync.state != Thread.State.WAITING) Thread.sleep(5)
        // The sync thread is WAITING on the queued first download; idling the main looper lets
        // that download answer, which also releases the waiting call.
        StoreFixture.awaitOnMainLooper(done)
        assertArrayEquals(zip.readBytes(), file!!.readBytes())
    }

    @Test
    fun md5MismatchFailsTheDownload() {
        // "0123" cannot match the served file's md5, so the check fails only after the bytes
        // arrive.
        val applet = applet().apply { fileMd5 = "0123" }
        val result = downloader.downloadAppletSync(applet)
        assertNull(result.data)
        assertEquals("md5 check failed", result.error!!.error)
    }

    @Test
    fun missingFileOnTheServerFailsWithItsStatus() {
        // Same server prefix but a file it lacks; the server's 404 status and errcode come through
        // in result.error.
        val applet = applet().apply { url = store.apiServer + "/api/v1/mop/runtime/files/applets/app1/gone.zip" }
        val result = downloader.downloadAppletSync(applet)
        assertNull(result.data)
        assertEquals(404, result.error!!.httpStatusCode)
        assertEquals("FS_FILE_NOT_FOUND", result.error!!.errcode)
    }

    @Test
    fun downloadAppletAsyncAnswersOnTheCallback() {
        val callback = Callback()
        downloader.downloadAppletAsync(applet(), callback)
        StoreFixture.awaitOnMainLooper(callback.latch)
        assertArrayEquals(zip.readBytes(), callback.file!!.readBytes())
    }

    @Test
    fun subPackageIsDownloadedUnderItsFileName() {
        val applet = applet()
        val callback = Callback()
        downloader.downloadAppletPackage(applet, applet.packages!![0], callback)
        StoreFixture.awaitOnMainLooper(callback.latch)
        assertEquals("sub1.zip", callback.file!!.name)
    }

    @Test
    fun subPackageMd5MismatchFails() {
        val applet = applet()
        // A copy of the real sub-package whose md5 cannot match, which the downloader reports with
        // code -5.
        val pack = applet.packages!![0].copy(fileMd5 = "0123")
        val callback = Callback()
        downloader.downloadAppletPackage(applet, pack, callback)
        StoreFixture.awaitOnMainLooper(callback.latch)
        assertNull(callback.file)
        assertEquals(-5, callback.code)
    }

    @Test
    fun cachedAppletIsFoundLocallyWhileItsArchiveExists() {
        val applet = applet().apply { packages = null }
        applet.path = downloader.downloadAppletSync(applet).data!!.absolutePath
        applet.frameworkVersion = "1.0.0"
        StoreManager.getInstance(application).appletStore.saveApplet(applet)
        // The saved record is found while the archive at its path exists; once the file is
        // deleted, findLocalApplet returns null.
        assertEquals(applet.fileMd5, downloader.findLocalApplet("app1", "release")!!.fileMd5)
        File(applet.path!!).delete()
        assertNull(downloader.findLocalApplet("app1", "release"))
    }

    @Test
    fun removeOldArchivesKeepsOnlyTheCurrentVersion() {
        val applet = applet().apply { packages = null }
        val current = downloader.downloadAppletSync(applet).data!!
        // current is <root>/2.0.0/<md5>/app1.zip, so three parentFile steps reach <root>, and old
        // becomes <root>/1.0.0/abc/app1.zip beside the current version.
        val old = File(current.parentFile.parentFile.parentFile, "1.0.0/abc/app1.zip")
        old.parentFile.mkdirs()
        old.writeText("old")
        // Only the archive under the applet's current version and md5 is expected to survive.
        downloader.removeOldArchives(applet)
        assertFalse(old.exists())
        assertTrue(current.exists())
    }
}
