package com.syvonix.lib.applet.nativeview2

import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.d.screen.dipToPixel
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeViewManagerTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    @Test
    fun aLivePlayerViewIsShownAtItsStyleAndHidden() {
        val shown = page.invoke("showNativeView", """{"id":"1","type":"live-player","nativeViewId":"n1",
            "params":{},"style":{"width":120,"height":90,"top":5,"left":6}}""")
        assertEquals("n1", shown.getString("nativeViewId"))

        val frame = page.view.pageWebView.findViewWithTag<ViewGroup>("n1")
        assertEquals(dipToPixel(page.harness.activity, 120), frame.layoutParams.width)
        // The live player's view is the frame's only child.
        assertEquals(1, frame.childCount)
        assertEquals(View.VISIBLE, (frame.parent as View).visibility)

        assertEquals("n1", page.invoke("hideNativeView", """{"nativeViewId":"n1"}""").getString("nativeViewId"))
        assertNull(page.view.pageWebView.findViewWithTag<View>("n1"))
    }
}
