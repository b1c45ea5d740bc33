/*
 * Checks ReportConfigManager against a StoreServer that serves report-config.json from a temporary
 * folder. check starts checkReportConfigCache with a callback that stores the cache and counts
 * down a latch, then waits on the main looper through StoreFixture until that happens. One test
 * fetches a written config, stops the server and expects the same cacheTime on a second check, so
 * the second answer must come from the cache. The other test writes no config and expects the
 * defaults.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch

/** The APM report config, fetched from the store server and cached per server for a day. */
@RunWith(RobolectricTestRunner::class)
class ReportConfigManagerTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val application = RuntimeEnvironment.getApplication()
    private lateinit var server: StoreServer
    private lateinit var manager: ReportConfigManager

    @Before
    fun setUp() {
        server = StoreServer(folder.root)
        // FinAppClient.init refuses every SDK key; this starts behind it, with what init sets.
        manager = ReportConfigManager(application, FinStore(application, StoreFixture.pointAt(server.start())))
    }

    @After
    fun tearDown() = server.stop()

    private fun check(): ReportConfigCache {
        val latch = CountDownLatch(1)
        var result: ReportConfigCache? = null
        manager.checkReportConfigCache(object : ReportConfigManager.ReportConfigCallback {
            override fun onCacheReady(cache: ReportConfigCache) {
                result = cache
                latch.countDown()
            }
        })
        StoreFixture.awaitOnMainLooper(latch)
        // The callback sets result before counting down, so once the latch has opened, result is
        // set.
        return result!!
    }

    @Test
    fun serverConfigIsFetchedThenServedFromTheCache() {
        File(folder.root, "report-config.json").writeText("""{"reportable":false,"reportInterval":30,"reportMsgTypes":["page_show"]}""")
        val first = check()
        assertEquals(false, first.reportable)
        // The server gives the interval in seconds and the cache holds milliseconds: 30 becomes
        // 30_000.
        assertEquals(30_000, first.reportInterval)
        assertEquals(listOf("page_show"), first.reportMsgTypes)
        // With the server stopped, nothing can be fetched; an equal cacheTime shows the cached
        // entry was served.
        server.stop()
        assertEquals(first.cacheTime, check().cacheTime)
    }

    @Test
    fun missingServerConfigFallsBackToTheDefaults() {
        val cache = check()
        assertEquals(true, cache.reportable)
        // The default interval is twelve hours in milliseconds: 12 × 3600 × 1000 = 43,200,000.
        assertEquals(12 * 3600 * 1000, cache.reportInterval)
        assertEquals(listOf("applet_start"), cache.reportMsgTypes)
    }
}
