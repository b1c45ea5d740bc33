/*
 * Checks what happens when the package lists a page that has no file. The applet should enter the
 * PageNotFoundPage state, load the not-found asset page into the page's web layout and turn
 * pull-down refresh off.
 */
package com.syvonix.lib.applet.main.page.state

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
class PageNotFoundPageTest {

    // The applet's zip holds its app-config.json only, so the page it opens has no file.
    private val page = AppletPage(appConfigJson = """{"pages":["${AppletPage.PATH}"],"window":{"enablePullDownRefresh":true}}""")

    @After
    fun tearDown() {
        page.finish()
    }

    @Test
    fun aPageMissingFromThePackageShowsTheNotFoundPage() {
        val manager = page.harness.activity.finAppletContainer.finAppletLoader.startupManager

        assertEquals("PageNotFoundPage", manager.state.name)
        assertEquals(View.VISIBLE, page.view.htmlWebLayout.visibility)
        assertEquals("file:///android_asset/web/illegal_domain.html?type=2",
            shadowOf(page.view.htmlWebLayout.webView).lastLoadedUrl)
        // The window config asks for pull-down refresh, so a disabled refresh layout shows the
        // not-found page overrides that setting.
        assertFalse(page.view.finRefreshLayout.isEnabled)
    }
}
