/*
 * Checks, through the page bridge, that insertCanvas places a CanvasView tagged with its canvasId
 * inside the page web view, with its dip position turned into pixel layout params, and that
 * updateCanvas and removeCanvas then act on the view with that same tag.
 */
package com.syvonix.lib.applet.canvas

import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.canvas.ops.CanvasView
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CanvasViewTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    /**
     * Only the width varies, so update and remove reuse the id c1 and the same left 10 and top 20,
     * which become the view's margins.
     */
    private fun canvas(width: Int) =
        """{"canvasId":"c1","position":{"left":10,"top":20,"width":$width,"height":50},"disableScroll":false,"zIndex":0}"""

    @Test
    fun aCanvasIsPlacedAtItsPositionMovedAndRemoved() {
        assertEquals("insertCanvas:ok", page.invoke("insertCanvas", canvas(100)).getString("errMsg"))
        val view = page.view.pageWebView.findViewWithTag<View>("c1")
        assertTrue(view is CanvasView)
        val activity = page.harness.activity
        (view.layoutParams as FrameLayout.LayoutParams).run {
            // Expected sizes go through dipToPixel with the harness activity, so the check does
            // not depend on the screen density the test runs with.
            assertEquals(dipToPixel(activity, 100), width)
            assertEquals(dipToPixel(activity, 10), leftMargin)
            assertEquals(dipToPixel(activity, 20), topMargin)
        }

        assertEquals("updateCanvas:ok", page.invoke("updateCanvas", canvas(60)).getString("errMsg"))
        assertEquals(dipToPixel(activity, 60), view.layoutParams.width)

        assertEquals("removeCanvas:ok", page.invoke("removeCanvas", canvas(60)).getString("errMsg"))
        assertNull(page.view.pageWebView.findViewWithTag<View>("c1"))
    }
}
