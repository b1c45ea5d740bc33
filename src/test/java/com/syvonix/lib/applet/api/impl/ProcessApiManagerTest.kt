/*
 * Starts a real applet through `AppletApiHarness` and drives the applet process's API manager
 * against it. The test reads the current applet's id and info, then sends a custom event. It then
 * reaches into the service view's `WebView` to check the JavaScript that the event became.
 * `tearDown` finishes the harness so that each test starts from a fresh activity.
 */
package com.syvonix.lib.applet.api.impl

import android.webkit.WebView
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.service.ServiceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The applet process's own API manager, inside an applet started in FinAppHomeActivity. */
@RunWith(RobolectricTestRunner::class)
class ProcessApiManagerTest {

    /**
     * The app id given here is the value `getCurrentAppletId` must return.
     */
    private val harness = AppletApiHarness(appId = "process-app")
    private val manager = FinAppProcessClient.appletProcessApiManager

    @After
    fun tearDown() {
        harness.finish()
    }

    @Test
    fun theStartedAppletIsCurrentAndItsCustomEventReachesItsService() {
        assertEquals("process-app", manager.getCurrentAppletId())
        assertEquals("Applet API test", manager.getAppletInfo()!!.appTitle)

        manager.sendCustomEvent("""{"k":2}""")
        // The event reaches the `WebView` through queued work, so the looper must run before the
        // script is read.
        harness.idle()

        val service: ServiceView = harness.activity.finAppletContainer.finAppletLoader.appletConfig
        // The service `WebView` is held in a Kotlin lazy delegate, so reflection reads the
        // generated delegate field and takes its value.
        val lazy = ServiceView::class.java.getDeclaredField("mServiceWebView\$delegate").apply { isAccessible = true }.get(service) as Lazy<*>
        val script = shadowOf(lazy.value as WebView).lastEvaluatedJavascript.toString()
        // The event name and the JSON payload must both appear, unchanged, in the last evaluated
        // script.
        assertTrue(script, script.contains("'onCustomEvent',{\"k\":2}"))
    }
}
