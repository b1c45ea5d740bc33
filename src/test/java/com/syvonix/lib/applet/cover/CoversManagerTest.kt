/*
 * Exercises the text, image and scroll covers through the page bridge: insert places a view tagged
 * with its viewId, remove takes it away, and animateCoverView moves it toward a final style once
 * the main looper has run past the duration. Where the view lands depends on fixed: a non-fixed
 * cover sits inside the scrolling page web view, while a fixed one is found only from the outer
 * page view. Unknown ids and empty parameters answer with a fail errMsg instead of throwing.
 */
package com.syvonix.lib.applet.cover

import android.view.View
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoversManagerTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    /**
     * Every cover is 50 by 20 at the page origin with the label text hi; only the id and the fixed
     * flag vary.
     */
    private fun cover(viewId: String, fixed: Boolean = false) =
        """{"viewId":"$viewId","fixed":$fixed,"label":{"content":"hi"},"position":{"left":0,"top":0,"width":50,"height":20}}"""

    @Test
    fun aTextCoverIsPlacedOverThePageAndRemoved() {
        assertEquals("insertTextView:ok", page.invoke("insertTextView", cover("t1")).getString("errMsg"))
        // A cover that is not fixed scrolls with the page content, inside the page web view.
        assertNotNull(page.view.pageWebView.findViewWithTag<View>("t1"))

        assertEquals("removeTextView:ok", page.invoke("removeTextView", """{"viewId":"t1"}""").getString("errMsg"))
        assertNull(page.view.findViewWithTag<View>("t1"))
    }

    @Test
    fun aFixedCoverStaysOutsideTheScrollingWebView() {
        assertEquals("insertImageView:ok", page.invoke("insertImageView", cover("i1", fixed = true)).getString("errMsg"))

        assertNull(page.view.pageWebView.findViewWithTag<View>("i1"))
        assertNotNull(page.view.findViewWithTag<View>("i1"))
    }

    @Test
    fun aCoverIsAnimatedTowardItsFinalStyle() {
        page.invoke("insertTextView", cover("a1"))
        val animate = """{"viewId":"a1","duration":100,"easing":"linear","finalStyle":{"left":30,"opacity":0.5,"rotate":90}}"""
        assertEquals("animateCoverView:ok", page.invoke("animateCoverView", animate).getString("errMsg"))
        // Idling the main looper for 200 ms, twice the 100 ms duration, lets the linear animation
        // reach its end values before they are read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

        val view = page.view.findViewWithTag<View>("a1")
        assertEquals(0.5f, view.alpha, 0.01f)
        assertEquals(90f, view.rotation, 0.01f)
        // left is given in dips, so the expected translationX is 30 times the display density,
        // with one pixel of tolerance.
        assertEquals(30 * view.resources.displayMetrics.density, view.translationX, 1f)
        // Without a finalStyle, or for an unknown cover, nothing is animated.
        assertEquals("animateCoverView:fail", page.invoke("animateCoverView", """{"viewId":"a1","duration":1}""").getString("errMsg"))
        assertEquals("animateCoverView:fail", page.invoke("animateCoverView", animate.replace("a1", "none")).getString("errMsg"))
    }

    @Test
    fun missingOrUnknownCoversFail() {
        // An empty parameter string makes the insert fail.
        assertEquals("insertScrollView:fail", page.invoke("insertScrollView", "").getString("errMsg"))
        assertEquals("removeImageView:fail", page.invoke("removeImageView", """{"viewId":"none"}""").getString("errMsg"))
    }
}
