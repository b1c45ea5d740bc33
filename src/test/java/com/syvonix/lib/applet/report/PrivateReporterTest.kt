/*
 * Checks that applet events are reported to a StoreServer's APM endpoint. startSdk writes the
 * report config the server hands out, points the store fixture at the started server, inits a
 * FinAppManager with one store and binds FinAppAIDLService to get the host's AIDL interface. Tests
 * record events through that interface or, in the last test, through an IpcEventReporter in a live
 * applet activity. awaitReports then polls the server while idling the main looper. The config's
 * reportMsgTypes, reportCountThreshold, reportMsgSizeThreshold and reportInterval decide which
 * events are sent, whether alone or in a batch, and which are held in the event recorder.
 */
package com.syvonix.lib.applet.report

import android.os.Looper
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.ipc.FinAppAidlServer
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The applet events the applet process sends to the host's AIDL service, reported to the store's
 * APM server by the reporter the SDK's start registers. FinAppClient.init refuses every SDK key;
 * this starts behind it, with the manager init would have built.
 */
@RunWith(RobolectricTestRunner::class)
class PrivateReporterTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy, so the server is made only after the rule has created the folder; folder.root throws
     * before that.
     */
    private val server by lazy { StoreServer(folder.root) }
    private lateinit var apiServer: String
    private lateinit var host: FinAppAidlServer

    @After
    fun tearDown() = server.stop()

    private fun startSdk(reportConfig: String) {
        // The store server hands out this file as the report config, so it is written before the
        // SDK starts.
        File(folder.root, "report-config.json").writeText(reportConfig)
        apiServer = StoreFixture.pointAt(server.start()).apiServer
        // A config of its own: the reporter keeps it after this test.
        val store = FinStoreConfig("key", StoreFixture.SECRET, apiServer, apiServer, "/api/v1/mop/", "", "MD5")
        FinAppManager(RuntimeEnvironment.getApplication(), FinAppConfig.Builder().setFinStoreConfigs(listOf(store)).build()).init()
        // onBind gets a null intent; the binder is wrapped as the host's AIDL interface, so the
        // events below go in through the host side.
        host = FinAppAidlServer.Stub.asInterface(Robolectric.buildService(FinAppAIDLService::class.java).create().get().onBind(null))
    }

    private fun awaitReports(count: Int) {
        // Polls for up to 10 seconds, idling the main looper every 10 ms, because reports are sent
        // from other threads and from work posted to the main looper; the final assertEquals
        // checks the exact count, so extra reports also fail.
        val end = System.currentTimeMillis() + 10_000
        while (server.privateReports.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(count, server.privateReports.size)
    }

    /**
     * Records an applet_start event for app1 with start page pages/index; the assertions look for
     * these two values in the report.
     */
    private fun startEvent() = host.recordAppletStartEvent("app1", "1.0.0", 1, false, "2.0.0", "organ", apiServer,
        System.currentTimeMillis(), "", 120, "cold", "pages/index")

    @Test
    fun appletStartIsReportedToTheApmServer() {
        // A count threshold of 1 means this single listed event is expected to produce a report.
        startSdk("""{"reportable":true,"reportCountThreshold":1,"reportMsgTypes":["applet_start"]}""")
        startEvent()
        awaitReports(1)
        val report = server.privateReports[0]
        assertTrue(report, report.contains("applet_start") && report.contains("app1") && report.contains("pages/index"))
    }

    @Test
    fun onlyListedTypesAreTakenAndAnEventOverTheSizeThresholdGoesAlone() {
        // Only page_show is listed, so the start event is dropped; with a size threshold of 0
        // every event is over the threshold, so the page event is sent alone rather than waiting
        // for a count of five.
        startSdk("""{"reportable":true,"reportCountThreshold":5,"reportMsgSizeThreshold":0,"reportMsgTypes":["page_show"]}""")
        startEvent()
        host.recordPageShowEvent("app1", "1.0.0", 1, false, "2.0.0", "organ", apiServer, "page-1", "pages/detail", System.currentTimeMillis())
        awaitReports(1)
        // After the first report, waits and idles again so that a late second report would be
        // caught by the count check.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, server.privateReports.size)
        val report = server.privateReports[0]
        assertTrue(report, report.contains("page_show") && !report.contains("applet_start"))
        // Sent on its own, the event is not kept for a batch.
        assertEquals(0, getEventRecorder().getReportEvents(apiServer, 10).orEmpty().size)
    }

    @Test
    fun eventsBelowTheCountThresholdWaitForTheInterval() {
        // With a count threshold of 2 and an interval of 3600 seconds, one event must stay stored;
        // the second reaches the count, and both are expected in one report.
        startSdk("""{"reportable":true,"reportCountThreshold":2,"reportInterval":3600,"reportMsgTypes":["applet_start"]}""")
        startEvent()
        val end = System.currentTimeMillis() + 10_000
        // Waits until the first event is stored in the recorder, not for a report.
        while (getEventRecorder().getReportEvents(apiServer, 10).orEmpty().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The first event's check, on the config fetch's thread, ends before the second event comes.
        Thread.sleep(300)
        assertEquals(1, getEventRecorder().getReportEvents(apiServer, 10)!!.size)
        assertEquals(0, server.privateReports.size)
        startEvent()
        awaitReports(1)
        // Splitting on the quoted type gives three pieces when it occurs exactly twice, so the
        // batch holds both start events.
        assertEquals(3, server.privateReports[0].split("\"applet_start\"").size)
    }

    @Test
    fun appletProcessEventsOfAReleaseAppletGoThroughTheHostService() {
        // The applet's activity binds the host's AIDL service, as in the applet process.
        val applet = AppletApiHarness()
        try {
            // A size threshold of 0 sends each page_show event on its own.
            startSdk("""{"reportable":true,"reportMsgSizeThreshold":0,"reportMsgTypes":["page_show"]}""")
            val reporter = IpcEventReporter()
            // A store applet's version and organisation.
            applet.activity.mFinAppInfo.apply { appVersion = "1.0.0"; groupId = "organ" }
            // While the applet is a trial, its page event must not be reported; the assertion
            // below requires that pages/trial never reaches the server.
            applet.activity.mFinAppInfo.appType = "trial"
            reporter.recordPageShow("", "", -1, false, "", "", apiServer, "page-1", "pages/trial", System.currentTimeMillis())
            applet.activity.mFinAppInfo.appType = "release"
            // Blank fields are the applet's own.
            reporter.recordPageShow("", "", -1, false, "", "", apiServer, "page-1", "pages/release", System.currentTimeMillis())
            awaitReports(1)
            val report = server.privateReports[0]
            assertTrue(report, report.contains(applet.appId) && report.contains("pages/release") && !report.contains("pages/trial"))
        } finally {
            applet.finish()
        }
    }
}
