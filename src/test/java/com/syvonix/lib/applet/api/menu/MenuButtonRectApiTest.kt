/*
 * Calls `getMenuButtonBoundingClientRect` in a started applet. It then checks the returned
 * rectangles against the button container's measured size.
 */
package com.syvonix.lib.applet.api.menu

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuButtonRectApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun buttonRectIsReportedForBothOrientationsInDp() {
        val result = applet.call("getMenuButtonBoundingClientRect")
        assertEquals("getMenuButtonBoundingClientRect:ok", result.getString("errMsg"))
        val buttons = applet.activity.finAppletContainer.getButtonContainer()!!
        // Pixels become dp by dividing by density, so a 264 px wide container at density 2.0
        // should report a width of 132.
        val density = applet.activity.resources.displayMetrics.density
        for (key in listOf("horizontal", "vertical")) {
            val rect = result.getJSONObject(key)
            assertEquals(key, (buttons.width / density).toInt(), rect.getInt("width"))
            // Right must equal left + width, and bottom must equal top + height, so the four edges
            // are consistent in each orientation.
            assertEquals(key, rect.getInt("left") + rect.getInt("width"), rect.getInt("right"))
            assertEquals(key, rect.getInt("top") + rect.getInt("height"), rect.getInt("bottom"))
        }
    }
}
