/*
 * Robolectric tests that drive the navigation bar through page events sent to the applet
 * container, then read the bar's views and the colours the container stores for the page. Every
 * test works on a page whose window config sets a green background and white text. The find helper
 * walks the view tree depth-first to reach bars and text views. pageEvent idles the harness after
 * each event so the views have changed before the assertions run. The capsule tests compare
 * on-screen rectangles of the bar, its button container and its buttons.
 */
package com.syvonix.lib.applet.page.view

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.pagecore.AppletPage
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationBarTest {

    /**
     * The window config gives green and white, which
     * theConfiguredColoursHoldUntilThePageSetsItsOwn reads back before any event has been sent.
     */
    private val page = AppletPage(
        """{"pages":["${AppletPage.PATH}"],"window":{"navigationBarBackgroundColor":"#00ff00","navigationBarTextStyle":"white"}}"""
    )

    @After
    fun tearDown() {
        // The extra page built in the capsule test is finished in that test's own finally block,
        // not here.
        page.finish()
    }

    /**
     * A matching view is returned without searching its children, so a match nested inside another
     * match is not listed; a non-matching leaf gives an empty list.
     */
    private fun <T : View> View.find(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).find(type) }
        else -> emptyList()
    }

    /**
     * first() throws when the container holds no NavigationBar, which fails the test at once. The
     * parameter lets the capsule checks inspect a second page.
     */
    private fun bar(page: AppletPage = this.page) = page.container.find(NavigationBar::class.java).first()

    /**
     * The event goes in with a null first argument. Idling runs the posted work, so the bar is
     * updated before the caller asserts.
     */
    private fun pageEvent(event: String, params: String) {
        page.harness.activity.finAppletContainer.onPageEvent(null, event, params)
        page.harness.idle()
    }

    @Test
    fun theBarShowsTheTitleAndColoursThePageSets() {
        pageEvent("setNavigationBarTitle", """{"title":"Hello"}""")
        // Any TextView under the bar may carry the title, so the check does not depend on which
        // child shows it.
        assertTrue(bar().find(TextView::class.java).any { it.text.toString() == "Hello" })

        pageEvent("setNavigationBarColor", """{"frontColor":"#ffffff","backgroundColor":"#ff0000"}""")
        assertEquals(Color.RED, (bar().background as ColorDrawable).color)
        assertEquals(Color.RED, page.container.getNavigationBarBackgroundColor(AppletPage.PATH))
        assertEquals(Color.WHITE, page.container.getNavigationBarTextColor(AppletPage.PATH))
        // A white frontColor (#ffffff) is expected to switch the bar's buttons to the "light"
        // style.
        assertEquals("light", bar().mButtonStyle)
    }

    @Test
    fun theConfiguredColoursHoldUntilThePageSetsItsOwn() {
        assertEquals(Color.GREEN, page.container.getNavigationBarBackgroundColor(AppletPage.PATH))
        assertEquals(Color.WHITE, page.container.getNavigationBarTextColor(AppletPage.PATH))
    }

    @Test
    fun anAnimatedColourChangeEndsOnTheNewColours() {
        pageEvent("setNavigationBarColor", """{"frontColor":"#000000","backgroundColor":"#0000ff","animation":{"duration":200,"timingFunc":"linear"}}""")
        // 300 ms of looper time runs past the 200 ms animation duration, so the final values are
        // the ones read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        assertEquals(Color.BLUE, (bar().background as ColorDrawable).color)
        assertEquals(Color.BLUE, page.container.getNavigationBarBackgroundColor(AppletPage.PATH))
        assertEquals(Color.BLACK, page.container.getNavigationBarTextColor(AppletPage.PATH))
        // The capsule's colour was animated on its shared background, which shows unfiltered later.
        pageEvent("setNavigationBarColor", """{"frontColor":"#ffffff","backgroundColor":"#0000ff"}""")
        // The second event keeps the same background and has no animation; the capsule's
        // background drawable must then carry no colour filter.
        assertNull(bar().buttonContainer!!.background.colorFilter)
    }

    /**
     * getLocationOnScreen fills in the top-left corner, and width and height give the other
     * corner. A view that was never laid out gives an empty rect.
     */
    private fun View.bounds(): Rect {
        val at = IntArray(2)
        getLocationOnScreen(at)
        return Rect(at[0], at[1], at[0] + width, at[1] + height)
    }

    /** The capsule lies on screen inside the bar, and holds each shown button and no empty slot. */
    private fun assertCapsuleHoldsItsButtons(bar: NavigationBar) {
        val capsule = bar.buttonContainer!!.bounds()
        // The capsule must lie within both the window's root view and the bar itself.
        assertTrue("capsule $capsule", bar.rootView.bounds().contains(capsule) && bar.bounds().contains(capsule))
        val shown = listOf(R.id.btn_more, R.id.btn_close).map { bar.findViewById<View>(it) }.filter { it.isShown }
        shown.forEach { assertTrue("button ${it.bounds()} in $capsule", !it.bounds().isEmpty && capsule.contains(it.bounds())) }
        // With a single shown button, the capsule must be narrower than twice that button's width,
        // so no room is kept for the hidden one.
        if (shown.size == 1) assertTrue("capsule $capsule", capsule.width() < 2 * shown[0].width)
    }

    private fun assertBarsHoldTheirCapsules(page: AppletPage) {
        val bar = bar(page)
        val webLayout = page.container.findViewById<View>(R.id.web_layout).bounds()
        // The bar must end at or above the top of the web layout, and the web layout must have a
        // height greater than zero.
        assertTrue("bar ${bar.bounds()}, page $webLayout", bar.bounds().bottom <= webLayout.top && webLayout.height() > 0)
        assertCapsuleHoldsItsButtons(bar)
        // Both buttons are shown, then the harness is idled so layout runs before the second
        // check.
        bar.updateButtonVisibility(true, true)
        page.harness.idle()
        assertCapsuleHoldsItsButtons(bar)
        // The bar the applet screen shows while an applet loads.
        val loadingBar = page.harness.activity.finAppletContainer.navigationBar
        // The applet screen's own bar is made visible by hand before it is measured.
        loadingBar.visibility = View.VISIBLE
        page.harness.idle()
        assertCapsuleHoldsItsButtons(loadingBar)
    }

    @Test
    fun theCapsuleHoldsItsShownButtonsOnScreenWithAndWithoutAUiConfig() {
        assertBarsHoldTheirCapsules(page)
        // A second page is built with a default UIConfig; it is finished in finally so that a
        // failed assertion does not leave it open.
        val configured = AppletPage(configure = { setUiConfig(FinAppConfig.UIConfig()) })
        try {
            assertBarsHoldTheirCapsules(configured)
        } finally {
            configured.finish()
        }
    }
}
