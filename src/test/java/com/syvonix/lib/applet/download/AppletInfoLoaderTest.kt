/*
 * Checks AppletInfoLoader against a local StoreServer fed with one applet zip built by
 * StoreFixture, id app1, version 2.0.0, sequence 7. queryApplet returns at once with either data
 * or error set, while loadApplet answers through one of two lambdas. The tests cover release,
 * review and trial lookups, an unknown id, an encrypted answer, an unreachable server, and how an
 * entry already cached in StoreManager's applet store is merged into the fetched applet.
 */
package com.syvonix.lib.applet.download

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import java.util.concurrent.TimeUnit

/** Fetching applet info from the store server and turning it into a FinApplet. */
@RunWith(RobolectricTestRunner::class)
class AppletInfoLoaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var server: StoreServer
    private lateinit var store: FinStoreConfig
    private lateinit var zip: File

    @Before
    fun setUp() {
        // The zip is written into the rule's folder before the server is built on that same
        // folder.
        zip = StoreFixture.applet(folder.root, "app1", version = "2.0.0", sequence = 7)
        server = StoreServer(folder.root)
        // FinAppClient.init refuses every SDK key; this starts behind it, with what init sets.
        store = StoreFixture.pointAt(server.start())
    }

    @After
    fun tearDown() = server.stop()

    private fun loader(store: FinStoreConfig = this.store) = AppletInfoLoader(application, StoreFixture.appConfig(), store)

    @Test
    fun queryAppletGivesTheAppletWithAbsolutePackageUrlAndMd5() {
        val applet = loader().queryApplet("app1", "release", null, null, null).data!!
        assertEquals("2.0.0", applet.version)
        assertEquals(7, applet.sequence)
        assertEquals("release", applet.appletType)
        // The package URL is absolute, the store's apiServer joined with the prefix and a
        // per-applet file path, and fileMd5 equals the MD5 of the zip on disk.
        assertEquals(store.apiServer + "/api/v1/mop/runtime/files/applets/app1/applet.zip", applet.url)
        assertEquals(StoreFixture.md5(zip), applet.fileMd5)
        assertNotNull(applet.hashcode)
    }

    @Test
    fun unknownAppIdFailsWithTheServerError() {
        val result = loader().queryApplet("nope", "release", null, null, null)
        assertNull(result.data)
        assertEquals("FS_APP_ID_NOT_FOUND", result.error!!.errcode)
        // The store's errcode and HTTP status are passed through in the error as they come.
        assertEquals(404, result.error!!.httpStatusCode)
    }

    @Test
    fun reviewVersionIsFetchedByVersionCode() {
        // For the review type the version code 7, which is the fixture's sequence, selects the
        // same 2.0.0 build.
        val applet = loader().queryApplet("app1", "review", 7, null, null).data!!
        assertEquals("review", applet.appletType)
        assertEquals("2.0.0", applet.version)
    }

    @Test
    fun encryptedStoreDecryptsTheAnswer() {
        // Only encryptServerData changes in the copy; the loader has to decrypt the answer and
        // still produce the same name and md5.
        val applet = loader(store.copy(encryptServerData = true)).queryApplet("app1", "release", null, null, null).data!!
        assertEquals("Demo app1", applet.name)
        assertEquals(StoreFixture.md5(zip), applet.fileMd5)
    }

    @Test
    fun unreachableServerGivesTheNetworkError() {
        // Stopping the server first makes the request fail to connect, so the error text is the
        // app's network exception string rather than a server errcode.
        server.stop()
        val error = loader().queryApplet("app1", "release", null, null, null).error!!
        assertEquals(application.getString(R.string.fin_applet_launch_title_net_exception), error.error)
    }

    @Test
    fun cachedAppletKeepsItsPathAndUsage() {
        val cache = StoreManager.getInstance(application).appletStore
        cache.saveApplet(FinApplet(id = "app1", path = "/cached/app1.zip", numberUsed = 4, timeLastUsed = 99))
        val applet = loader().queryApplet("app1", "release", null, null, null).data!!
        // Deleted before the assertions, so a failing assertion cannot leave the cached app1
        // behind for other tests.
        cache.delete("app1")
        // The fetched applet keeps path, numberUsed and timeLastUsed from the cached entry.
        assertEquals("/cached/app1.zip", applet.path)
        assertEquals(4, applet.numberUsed)
        assertEquals(99, applet.timeLastUsed)
    }

    @Test
    fun loadAppletByCodeIdAnswersOnCallback() {
        val latch = CountDownLatch(1)
        var applet: FinApplet? = null
        var error: ApiError? = null
        // Each lambda counts the latch down once, so the wait ends on success or on error; the
        // await result is asserted so a timeout fails the test.
        loader().loadApplet("app1", "trial", "qr-sign", null, { applet = it; latch.countDown() }, { error = it; latch.countDown() })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertNull(error)
        assertEquals("app1", applet!!.id)
        assertEquals("trial", applet!!.appletType)
    }
}
