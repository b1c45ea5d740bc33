/*
 * Drives a harness-launched applet through lifecycle steps, navigating back, connectivity changes,
 * new intents, restarts and rotation. It checks what reaches the host's lifecycle listener and the
 * last script handed to the service web view. HostLifecycleRecorder is installed before each test
 * and removed after it, so host calls from one test don't leak into another. No JS runs here, so
 * the tests compare the script text, not its effect.
 */
package com.syvonix.lib.applet.main

import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import com.syvonix.lib.applet.service.ServiceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FinAppletContainerTest {

    private val host = HostLifecycleRecorder()

    @Before
    fun setUp() {
        host.install()
    }

    @After
    fun tearDown() {
        host.uninstall()
    }

    /** The last script the service web view was handed. */
    private fun lastServiceScript(harness: AppletApiHarness): String? {
        // Same lazy-delegate reflection as the receiver tests; the result is null when no script
        // has been evaluated yet.
        val service: ServiceView = harness.activity.finAppletContainer.finAppletLoader.appletConfig
        val lazy = ServiceView::class.java.getDeclaredField("mServiceWebView\$delegate").apply { isAccessible = true }.get(service) as Lazy<*>
        return shadowOf(lazy.value as WebView).lastEvaluatedJavascript
    }

    @Test
    fun lifecycleReachesTheHostAndTheServiceLayer() {
        val harness = AppletApiHarness(appId = "life-app")
        // Launching alone must already have reported onStart and onResume for this appId.
        assertTrue(host.calls.toString(), host.calls.containsAll(listOf("onStart life-app", "onResume life-app")))

        harness.controller.pause().stop()
        harness.idle()
        // Stopping the activity tells the service layer the applet went to the background in mode
        // hang.
        assertTrue(lastServiceScript(harness)!!.contains("ServiceJSBridge.subscribeHandler('onAppEnterBackground',{\"mode\":\"hang\"}"))

        harness.controller.destroy()
        harness.idle()
        // After destroy, the host's last three calls must be pause, stop, destroy in that order.
        assertEquals(listOf("onPause life-app", "onStop life-app", "onDestroy life-app"), host.calls.takeLast(3))
    }

    @Test
    fun theResultOfNavigatingBackReachesTheServiceLayer() {
        val harness = AppletApiHarness(appId = "back-to-app")

        // What the host's navigateBackApp call hands the activity.
        harness.activity.onNavigateBackApp("""{"extraData":{"a":1}}""")
        harness.idle()

        assertTrue(lastServiceScript(harness).toString(), lastServiceScript(harness)!!.contains("'onAppEnterForeground',{\"extraData\":{\"a\":1}}"))
        harness.finish()
    }

    @Test
    fun aNetworkChangeReachesTheServiceLayer() {
        val harness = AppletApiHarness(appId = "net-app")
        val container = harness.activity.finAppletContainer

        // Calls the container's receiver directly, so no real connectivity broadcast is needed.
        container.networkConnectivityReceiver.onReceive(harness.activity, Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        harness.idle()

        assertTrue(lastServiceScript(harness).toString(), lastServiceScript(harness)!!.contains("'onNetworkStatusChange',{\"isConnected\""))
        harness.finish()
    }

    @Test
    fun reopeningTheRunningAppletWarmStartsItsPage() {
        val harness = AppletApiHarness(appId = "warm-app")
        val loader = harness.activity.finAppletContainer.finAppletLoader
        // What the service layer's JS sets once it has run (a web view runs no JS here).
        loader.appletConfig.setServiceReady(true)

        // An isSingleTask extra on a new intent to the running applet takes the warm path: the
        // page loads and the loading layout is hidden.
        harness.controller.newIntent(Intent(harness.activity.intent).putExtra("isSingleTask", true))
        harness.idle()

        assertEquals("PageLoadState", loader.startupManager.state.name)
        assertEquals(View.GONE, harness.activity.finAppletContainer.loadingPage.loadingLayout.visibility)
        assertTrue(harness.activity.finAppletContainer.singleTask)
        harness.finish()
    }

    @Test
    fun reopeningAnAppletWithoutItsServicePageShowsTheError() {
        val harness = AppletApiHarness(appId = "warm-app2")
        val container = harness.activity.finAppletContainer

        // Without setServiceReady, the same kind of new intent ends in the error state with the
        // failure layout shown.
        harness.controller.newIntent(harness.activity.intent)
        harness.idle()

        assertTrue(container.finAppletLoader.startupManager.isError())
        assertEquals(View.VISIBLE, container.loadingPage.failureLayout.visibility)
        harness.finish()
    }

    @Test
    fun closingASingleTaskAppletFinishesIt() {
        val harness = AppletApiHarness(appId = "close-app")
        harness.controller.newIntent(Intent(harness.activity.intent).putExtra("isSingleTask", true))
        harness.idle()

        // After a single-task new intent, closing the applet finishes the activity.
        harness.activity.closeApplet()

        assertTrue(harness.activity.isFinishing)
    }

    @Test
    fun backOnTheRootPageKeepsTheApplet() {
        val harness = AppletApiHarness(appId = "back-app")

        // Back on the root page must leave the activity running.
        harness.activity.onBackPressed()

        assertFalse(harness.activity.isFinishing)
        harness.finish()
    }

    @Test
    fun restartRelaunchesTheSameAppletIntoAFreshTask() {
        val harness = AppletApiHarness(appId = "restart-app")

        // restartSelf finishes this activity and starts the same slot component again.
        harness.activity.finAppletContainer.restartSelf()

        assertTrue(harness.activity.isFinishing)
        val next = shadowOf(harness.application).nextStartedActivity
        assertEquals(harness.activity.intent.component, next.component)
        // Masking keeps only the CLEAR_TASK bit, so other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun turningTheDeviceResizesTheServiceLayer() {
        val harness = AppletApiHarness(appId = "turn-app")
        val landscape = Configuration(harness.activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }

        // The container stores the new orientation and sends onResize with deviceOrientation
        // landscape to the service layer.
        harness.activity.onConfigurationChanged(landscape)

        assertEquals(Configuration.ORIENTATION_LANDSCAPE, harness.activity.finAppletContainer.orientation)
        assertTrue(lastServiceScript(harness)!!.contains("'onResize',{\"deviceOrientation\":\"landscape\""))
        harness.finish()
    }
}
