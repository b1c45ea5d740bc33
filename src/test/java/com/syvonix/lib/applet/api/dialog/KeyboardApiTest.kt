/*
 * Checks the keyboard calls. showKeyboard and hideKeyboard answer ok through call, and
 * hideKeyboard also answers ok through callWeb. getSelectedTextRange answers fail when the harness
 * has no page open.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardApiTest {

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
    fun keyboardIsShownAndHiddenForTheServiceAndHiddenForH5Pages() {
        assertEquals("showKeyboard:ok", applet.call("showKeyboard").getString("errMsg"))
        assertEquals("hideKeyboard:ok", applet.call("hideKeyboard").getString("errMsg"))
        // The same hideKeyboard name is made through callWeb here, and it must still answer ok.
        assertEquals("hideKeyboard:ok", applet.callWeb("hideKeyboard").getString("errMsg"))
    }

    @Test
    fun selectionRangeWithoutAPageFails() {
        // The plain harness opens no page, so there is no text range to read and the call fails.
        assertEquals("getSelectedTextRange:fail", applet.call("getSelectedTextRange").getString("errMsg"))
    }
}
