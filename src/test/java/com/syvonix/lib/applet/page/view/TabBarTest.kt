/*
 * Tests the tab bar built from the app config's two-entry tabBar list by reading each
 * TabItemView's page path and selected state. The tab views are gathered again, depth-first from
 * the container, on each call, so every assertion sees the current views. One test switches tabs
 * with a switchTab page event, and the other clicks a tab before its page has loaded.
 */
package com.syvonix.lib.applet.page.view

import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabBarTest {

    private val page = AppletPage(
        """{"pages":["${AppletPage.PATH}","pages/b/b"],"tabBar":{"color":"#999999","selectedColor":"#ff0000",
            "list":[{"pagePath":"${AppletPage.PATH}","text":"Home"},{"pagePath":"pages/b/b","text":"Mine"}]}}"""
    )

    @After
    fun tearDown() {
        page.finish()
    }

    private fun <T : View> View.find(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).find(type) }
        else -> emptyList()
    }

    /**
     * The order follows child order, which the first test expects to match the order of the config
     * list.
     */
    private fun tabs() = page.container.find(TabItemView::class.java)

    @Test
    fun theTabBarListsTheTabsWithTheLaunchPageSelected() {
        assertEquals(listOf(AppletPage.PATH, "pages/b/b"), tabs().map { it.pagePath })
        assertEquals(listOf(true, false), tabs().map { it.isSelected })
    }

    @Test
    fun switchTabSelectsTheOtherTabAndShowsItsPage() {
        // switchTab goes through the container with a null source; idling lets the page switch
        // finish before the asserts.
        page.harness.activity.finAppletContainer.onPageEvent(null, "switchTab", """{"url":"pages/b/b"}""")
        page.harness.idle()

        assertEquals(listOf(false, true), tabs().map { it.isSelected })
        assertEquals("pages/b/b", page.container.currentPageCore.path)
    }

    @Test
    fun aTapBeforeThePageHasLoadedOnlyMovesTheSelection() {
        // The click is not followed by idling: the selection moves to the second tab, but the
        // current page stays the launch page.
        tabs()[1].performClick()

        assertEquals(listOf(false, true), tabs().map { it.isSelected })
        assertEquals(AppletPage.PATH, page.container.currentPageCore.path)
    }
}
