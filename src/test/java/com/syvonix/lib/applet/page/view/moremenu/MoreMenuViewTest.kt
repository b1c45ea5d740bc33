package com.syvonix.lib.applet.page.view.moremenu

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.pagecore.AppletPage
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MoreMenuViewTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    private fun <T : View> View.find(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).find(type) }
        else -> emptyList()
    }

    private fun tapMore() {
        page.container.find(NavigationBar::class.java).first().findViewById<View>(R.id.btn_more).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun theCapsulesMoreButtonOpensAndClosesTheMenu() {
        tapMore()
        assertEquals(true, page.container.moreMenuShown)

        tapMore()
        assertEquals(false, page.container.moreMenuShown)
    }
}
