package com.syvonix.lib.applet.page.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationBarTest {

    private val page = AppletPage(
        """{"pages":["${AppletPage.PATH}"],"window":{"navigationBarBackgroundColor":"#00ff00","navigationBarTextStyle":"white"}}"""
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

    private fun bar() = page.container.find(NavigationBar::class.java).first()

    private fun pageEvent(event: String, params: String) {
        page.harness.activity.finAppletContainer.onPageEvent(null, event, params)
        page.harness.idle()
    }

    @Test
    fun theBarShowsTheTitleAndColoursThePageSets() {
        pageEvent("setNavigationBarTitle", """{"title":"Hello"}""")
        assertTrue(bar().find(TextView::class.java).any { it.text.toString() == "Hello" })

        pageEvent("setNavigationBarColor", """{"frontColor":"#ffffff","backgroundColor":"#ff0000"}""")
        assertEquals(Color.RED, (bar().background as ColorDrawable).color)
        assertEquals(Color.RED, page.container.getNavigationBarBackgroundColor(AppletPage.PATH))
        assertEquals(Color.WHITE, page.container.getNavigationBarTextColor(AppletPage.PATH))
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        assertEquals(Color.BLUE, (bar().background as ColorDrawable).color)
        assertEquals(Color.BLUE, page.container.getNavigationBarBackgroundColor(AppletPage.PATH))
        assertEquals(Color.BLACK, page.container.getNavigationBarTextColor(AppletPage.PATH))
    }
}
