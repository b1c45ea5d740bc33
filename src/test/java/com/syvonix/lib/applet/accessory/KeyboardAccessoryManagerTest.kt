/*
 * Drives the keyboard accessory APIs through an AppletPage and checks the popup they create, its
 * height cap and its removal.
 */
package com.syvonix.lib.applet.accessory

import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardAccessoryManagerTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    @Test
    fun anAccessoryBarShowsAboveTheKeyboardOfItsInputUntilRemoved() {
        // inputId 5 ties the bar to that input's keyboard, and removal uses the same params; the
        // requested height of 300 is over the cap checked below.
        val params = """{"id":"bar","inputId":5,"style":{"width":100,"height":300}}"""
        assertEquals("insertKeyboardAccessory:ok", page.invoke("insertKeyboardAccessory", params).getString("errMsg"))

        val bar = page.view.getKeyboardAccessory(5)!!
        assertTrue(bar.isShowing)
        // The bar's content view is the one found under the id "bar".
        assertSame(bar.contentView, page.view.findKeyboardAccessory("bar"))
        // The bar is at most 200dp high.
        assertEquals(dipToPixel(page.harness.activity, 200f), bar.height)

        assertEquals("removeKeyboardAccessory:ok", page.invoke("removeKeyboardAccessory", params).getString("errMsg"))
        assertFalse(bar.isShowing)
        assertNull(page.view.getKeyboardAccessory(5))
        // A second removal of the same bar fails, since none is left for input 5.
        assertTrue(page.invoke("removeKeyboardAccessory", params).getString("errMsg").startsWith("removeKeyboardAccessory:fail"))
    }
}
