/*
 * Checks alertBeforeUnload on a real page. Enabling it with the page's own web view id puts a
 * leave-page message on the container. Disabling it with an id that no page has clears the message
 * again. AppletPage supplies the page, its container and the harness.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertApiTest {

    private lateinit var page: AppletPage

    @Before
    fun setUp() {
        page = AppletPage()
    }

    @After
    fun tearDown() {
        page.harness.finish()
    }

    /** alertBeforeUnload never calls back; its effect is on the page. */
    private fun alertBeforeUnload(params: String) {
        val applet = page.harness
        // A new id is taken for each call even though no answer is awaited under it. idle() lets
        // the main looper apply the change before the check.
        applet.apiManager.invokeAsync(Event("alertBeforeUnload", params, applet.bridge.nextId()), applet.bridge)
        applet.idle()
    }

    @Test
    fun leavePageDialogIsSetAndClearedOnTheNamedPage() {
        // The web view id is read from the page itself, so the message is set on exactly that
        // page.
        alertBeforeUnload("""{"enable":true,"message":"Leave?","webviewId":${page.view.pageWebView.viewId}}""")
        assertTrue(page.container.hasDialogMessage())
        // an unknown web view id falls back to the current page
        alertBeforeUnload("""{"enable":false,"webviewId":9999}""")
        assertFalse(page.container.hasDialogMessage())
    }
}
