/*
 * Checks the tab bar calls on a page whose config defines two tabs, A and B. With the native bar,
 * a badge set at index 1 shows on the second tab view, hideTabBar hides the bar, a call without an
 * index fails, and an out-of-range red dot leaves both tabs in place. With custom set, tab bar
 * calls are refused. The find extension walks the view tree to locate the bar and its items.
 */
package com.syvonix.lib.applet.api.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.TabBar
import com.syvonix.lib.applet.page.view.TabItemView
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabBarApiTest {

    private lateinit var page: AppletPage

    private fun open(custom: Boolean) {
        // The first tab points at AppletPage.PATH, the page that is opened, and the second at
        // pages/b. custom chooses between the custom bar and the native one.
        page = AppletPage(appConfigJson = """{"pages":["${AppletPage.PATH}","pages/b"],"tabBar":{"custom":$custom,"color":"#000000","selectedColor":"#3366ff",
            "list":[{"pagePath":"${AppletPage.PATH}","text":"A"},{"pagePath":"pages/b","text":"B"}]}}""")
    }

    @After
    fun tearDown() {
        page.harness.finish()
    }

    /**
     * Collects every view of type T in this subtree, depth first and in child order. A matching
     * view is returned without searching its own children.
     */
    private fun <T : View> View.find(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this))
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).find(type) }
        else -> emptyList()
    }

    @Test
    fun badgeAndVisibilityReachTheTabBarAndAMissingIndexFails() {
        open(custom = false)
        val applet = page.harness
        assertEquals("setTabBarBadge:ok", applet.call("setTabBarBadge", """{"index":1,"text":"3"}""").getString("errMsg"))
        // single() fails unless the container holds exactly one TabBar.
        val tabBar = page.container.find(TabBar::class.java).single()
        val items = tabBar.find(TabItemView::class.java)
        // items[1] is the second tab, matching the 0-based index 1 passed to the call.
        assertEquals("3", items[1].findViewById<TextView>(R.id.item_badge).text.toString())
        assertEquals("hideTabBar:ok", applet.call("hideTabBar").getString("errMsg"))
        // The bar must be GONE after hiding, not INVISIBLE.
        assertEquals(View.GONE, tabBar.visibility)
        assertEquals("setTabBarBadge:fail", applet.call("setTabBarBadge", """{"text":"3"}""").getString("errMsg"))
        // An index past the last tab shows no dot and leaves the bar standing.
        applet.call("showTabBarRedDot", """{"index":5}""")
        assertEquals(2, tabBar.find(TabItemView::class.java).size)
    }

    @Test
    fun customTabBarRejectsTabBarCalls() {
        open(custom = true)
        // The refusal is exactly "custom TabBar", with no method-name prefix.
        assertEquals("custom TabBar", page.harness.call("showTabBar").getString("errMsg"))
    }
}
