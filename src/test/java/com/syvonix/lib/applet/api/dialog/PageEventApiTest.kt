/*
 * Checks page navigation and toasts on an applet whose config lists pages/a and pages/b. A toast
 * fails before any page is open. Two navigateTo calls leave two pages, after which a toast
 * succeeds. One navigateBack leaves one page, and a second navigateBack fails.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageEventApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        // The config lists both pages that navigateTo opens below, with pages/a as the entry page.
        applet = AppletApiHarness(appConfigJson = """{"pages":["pages/a","pages/b"],"entryPagePath":"pages/a"}""")
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun navigationPushesAndPopsPagesAndToastNeedsAPage() {
        assertEquals("showToast:fail", applet.call("showToast", """{"title":"t"}""").getString("errMsg"))
        // The page manager is taken once and read after each step, so its counts follow the calls
        // in order.
        val pageManager = applet.activity.finAppletContainer.getPageManager()!!
        assertEquals("navigateTo:ok", applet.call("navigateTo", """{"url":"pages/a"}""").getString("errMsg"))
        assertEquals("navigateTo:ok", applet.call("navigateTo", """{"url":"pages/b"}""").getString("errMsg"))
        assertEquals(2, pageManager.getPageCount())
        assertEquals("showToast:ok", applet.call("showToast", """{"title":"t"}""").getString("errMsg"))
        assertEquals("navigateBack:ok", applet.call("navigateBack").getString("errMsg"))
        assertEquals(1, pageManager.getPageCount())
        // With one page left there is nothing to go back to, so this call fails.
        assertEquals("navigateBack:fail", applet.call("navigateBack").getString("errMsg"))
    }
}
