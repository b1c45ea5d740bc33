/*
 * Checks that the launch page takes its orientation from its own window entry in the app config
 * (landscape) over the applet-wide window (portrait). The test raises DOMContentLoaded as a
 * publish event from the page web view, idles, and then reads the orientation the activity
 * requested.
 */
package com.syvonix.lib.applet.pagecore

import android.content.pm.ActivityInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppletPageViewTest {

    // The page's own window config overrides the applet's.
    private val page = AppletPage(
        """{"pages":["${AppletPage.PATH}"],"window":{"pageOrientation":"portrait"},
            "page":{"${AppletPage.PATH}":{"window":{"pageOrientation":"landscape"}}}}"""
    )

    @After
    fun tearDown() {
        page.finish()
    }

    @Test
    fun theLaunchPageTurnsTheScreenToItsConfiguredOrientation() {
        // The last argument lists the page web view's id in brackets, naming the web view the
        // event came from.
        page.view.onPublish(page.view.pageWebView, "custom_event_DOMContentLoaded", "{}", "[${page.view.pageWebView.viewId}]")
        page.harness.idle()

        // A landscape page config is expected to request USER_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, page.harness.activity.requestedOrientation)
    }
}
