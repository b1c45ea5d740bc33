/*
 * Sends broadcasts, with the permission the program's own broadcasts carry, to the receivers the
 * applet screen registers, and checks what reaches the service web view and the cookie store. Each
 * test gets a freshly launched applet from AppletApiHarness and finishes it afterwards.
 */
package com.syvonix.lib.applet.main

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.WebView
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.service.ServiceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The receivers the applet screen registers, reached by the broadcasts the program sends. */
@RunWith(RobolectricTestRunner::class)
class FinAppletContainerReceiverTest {

    /**
     * JUnit makes a new instance per test, so each test launches its own receiver-app.
     */
    private val harness = AppletApiHarness(appId = "receiver-app")

    @After
    fun tearDown() {
        harness.finish()
    }

    private fun broadcast(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action).apply { extras.forEach { putExtra(it.first, it.second) } }
        // The receivers run on the main looper, so idling after sending lets them handle the
        // intent before the test asserts.
        harness.application.sendBroadcast(intent, broadcastPermission(harness.application))
        harness.idle()
    }

    @Test
    fun aCustomEventReachesTheServiceLayer() {
        broadcast("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER", "event" to "onCustomEvent", "params" to """{"k":1}""")

        val service: ServiceView = harness.activity.finAppletContainer.finAppletLoader.appletConfig
        // The service web view sits behind a Kotlin lazy delegate field, so the delegate is read
        // by reflection and then its value.
        val lazy = ServiceView::class.java.getDeclaredField("mServiceWebView\$delegate").apply { isAccessible = true }.get(service) as Lazy<*>
        val script = shadowOf(lazy.value as WebView).lastEvaluatedJavascript.toString()
        // The event name and its JSON params must appear together in the script handed to the
        // service layer.
        assertTrue(script, script.contains("'onCustomEvent',{\"k\":1}"))
    }

    @Test
    fun aCookieIsSetForThisAppletOnly() {
        val url = "http://127.0.0.1/"
        // The action's suffix is an appId; a cookie meant for another applet must not be set here.
        broadcast("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.other-app", "url" to url, "cookie" to "a=1")
        assertNull(CookieManager.getInstance().getCookie(url))

        broadcast("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.receiver-app", "url" to url, "cookie" to "a=1")
        assertEquals("a=1", CookieManager.getInstance().getCookie(url))
    }
}
