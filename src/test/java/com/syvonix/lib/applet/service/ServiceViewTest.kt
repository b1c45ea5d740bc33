/*
 * Checks that once the service layer reports ready, the applet's startup moves on to loading the
 * page. A HostLifecycleRecorder is installed before each test and removed after it. The test
 * publishes the service-ready event through the loader's appletConfig, idles the harness, and
 * checks both the service's ready flag and the startup manager's state. The assertion message adds
 * the recorded host calls, so a failing run shows what the host saw.
 */
package com.syvonix.lib.applet.service

import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.main.HostLifecycleRecorder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceViewTest {

    private val host = HostLifecycleRecorder()

    @Before
    fun setUp() {
        host.install()
    }

    @After
    fun tearDown() {
        host.uninstall()
    }

    @Test
    fun theServiceLayerReportingReadyStartsTheFirstPage() {
        val harness = AppletApiHarness(appId = "ready-app")
        val loader = harness.activity.finAppletContainer.finAppletLoader
        val service = loader.appletConfig

        // What the service web view's JS bridge hands on once the framework's service has run.
        service.publish("custom_event_serviceReady", "{}", "[]")
        harness.idle()

        assertTrue(service.isServiceReady())
        assertEquals(loader.startupManager.state.name + " " + host.calls, "PageLoadState", loader.startupManager.state.name)
        harness.finish()
    }
}
