/*
 * Checks that setClipboardData stores text that getClipboardData returns, and that setting without
 * params fails.
 */
package com.syvonix.lib.applet.api.device

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardApiTest {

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
    fun clipboardTextIsSetAndReadBack() {
        assertEquals("setClipboardData:ok", applet.call("setClipboardData", """{"data":"copied"}""").getString("errMsg"))
        // The value set under data comes back under data.
        assertEquals("copied", applet.call("getClipboardData").getString("data"))
    }

    @Test
    fun settingWithoutDataFails() {
        // Called with no params, so there is no data to store.
        assertEquals("setClipboardData:fail", applet.call("setClipboardData").getString("errMsg"))
    }
}
