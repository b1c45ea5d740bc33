/*
 * Tests the HTML web view component inserted into a page that has pull-down refresh enabled. It
 * loads a business-domain page with the headers given in its params, turns off the page's refresh
 * layout while it is shown, and hides itself when removed. A source outside the listed domains
 * gets the bundled illegal-domain page instead.
 */
package com.syvonix.lib.applet.page.view.webview

import android.view.View
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HtmlWebLayoutTest {

    private val page = AppletPage(
        appConfigJson = """{"pages":["${AppletPage.PATH}"],"window":{"enablePullDownRefresh":true}}""",
        appRuntimeDomain = """{"business":{"domains":["$SITE"]}}"""
    )

    @After
    fun tearDown() {
        page.finish()
    }

    @Test
    fun aWebViewComponentLoadsItsPageWithTheHeadersOverThePage() {
        // The header param is a JSON string nested inside the JSON params; it is expected to
        // arrive as a header map.
        page.send("insertHTMLWebView", """{"src":"$SITE/h5","header":"{\"X-Token\":\"t1\"}"}""")

        val layout = page.view.htmlWebLayout
        assertEquals(View.VISIBLE, layout.visibility)
        val web = shadowOf(layout.webView)
        assertEquals("$SITE/h5", web.lastLoadedUrl)
        assertEquals(mapOf("X-Token" to "t1"), web.lastAdditionalHttpHeaders)
        // The page under it no longer pulls to refresh.
        assertFalse(page.view.finRefreshLayout.isEnabled)

        // After removal, the component's layout is GONE.
        page.send("removeHTMLWebView", "{}")
        assertEquals(View.GONE, layout.visibility)
    }

    @Test
    fun aSiteOutsideTheBusinessDomainsGetsTheIllegalDomainPage() {
        // A different port from SITE, so this source is not in the business domain list.
        page.send("insertHTMLWebView", """{"src":"http://127.0.0.1:10/other"}""")

        assertEquals(
            "file:///android_asset/web/illegal_domain.html?type=0",
            shadowOf(page.view.htmlWebLayout.webView).lastLoadedUrl
        )
    }

    private companion object {
        const val SITE = "http://127.0.0.1:9"
    }
}
