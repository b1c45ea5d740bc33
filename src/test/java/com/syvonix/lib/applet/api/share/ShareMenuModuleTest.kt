/*
 * Checks showShareMenu and hideShareMenu by reading the page's more-menu state through reflection
 * after each call. Hiding only shareTimeline keeps the forward menu. A call with no menus hides
 * it, and showing with an unknown name leaves it hidden.
 */
package com.syvonix.lib.applet.api.share

import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareMenuModuleTest {

    private lateinit var page: AppletPage

    @Before
    fun setUp() {
        page = AppletPage()
    }

    @After
    fun tearDown() {
        page.harness.finish()
    }

    /** The page's more menu keeps the applet's choice privately; the test reads it. */
    private fun forwardMenuShown(): Any? {
        // Reads the container's private moreMenu field, and the field names must match the classes
        // or this throws.
        val moreMenu = page.container.javaClass.getDeclaredField("moreMenu").apply { isAccessible = true }.get(page.container)
        return moreMenu.javaClass.getDeclaredField("showForwardMenuByAppletApi").apply { isAccessible = true }.get(moreMenu)
    }

    @Test
    fun forwardMenuIsShownAndOnlyShareAppMessageHidesIt() {
        val applet = page.harness
        assertEquals("showShareMenu:ok", applet.call("showShareMenu").getString("errMsg"))
        // forwardMenuShown returns Any?, so it is compared with a boxed Boolean.
        assertEquals(true, forwardMenuShown())
        assertEquals("hideShareMenu:ok", applet.call("hideShareMenu", """{"menus":["shareTimeline"]}""").getString("errMsg"))
        assertEquals(true, forwardMenuShown())
        // A call with no menus list hides the forward menu.
        applet.call("hideShareMenu")
        assertEquals(false, forwardMenuShown())
        // unknown names leave nothing to show
        assertEquals("showShareMenu:ok", applet.call("showShareMenu", """{"menus":["foo"]}""").getString("errMsg"))
        assertEquals(false, forwardMenuShown())
    }
}
