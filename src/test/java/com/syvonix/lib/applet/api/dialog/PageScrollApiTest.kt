/*
 * Checks pageScrollTo on an open page. The call without parameters fails. With scrollTop 40 and a
 * 10 ms duration, the page web view ends at 40 dp converted to pixels.
 */
package com.syvonix.lib.applet.api.dialog

import android.os.Looper
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PageScrollApiTest {

    private lateinit var page: AppletPage

    @Before
    fun setUp() {
        page = AppletPage()
    }

    @After
    fun tearDown() {
        page.harness.finish()
    }

    @Test
    fun pageScrollsToTheTopGivenInDpAndEmptyParamsFail() {
        val applet = page.harness
        assertEquals("pageScrollTo:fail", applet.call("pageScrollTo").getString("errMsg"))
        assertEquals("pageScrollTo:ok", applet.call("pageScrollTo", """{"scrollTop":40,"duration":10}""").getString("errMsg"))
        // The scroll is animated over its duration, so the main looper is advanced by 100 ms of
        // clock time to let it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val density = applet.activity.resources.displayMetrics.density
        // scrollTop is given in dp. At density 2.0, for example, 40 becomes 80 pixels, and toInt()
        // truncates any fraction.
        assertEquals((40 * density).toInt(), page.view.pageWebView.scrollY)
    }
}
