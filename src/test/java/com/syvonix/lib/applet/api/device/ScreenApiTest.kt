package com.syvonix.lib.applet.api.device

import android.view.WindowManager
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenApiTest {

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
    fun brightnessIsClampedAndReadBackAndKeepScreenOnSetsTheFlag() {
        assertEquals("setScreenBrightness:ok", applet.call("setScreenBrightness", """{"value":1.7}""").getString("errMsg"))
        assertEquals(1.0, applet.call("getScreenBrightness").getDouble("value"), 0.0001)
        assertEquals("setKeepScreenOn:ok", applet.call("setKeepScreenOn", """{"keepScreenOn":true}""").getString("errMsg"))
        assertTrue(applet.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun brightnessWithoutParamsFails() {
        assertEquals("setScreenBrightness:fail", applet.call("setScreenBrightness").getString("errMsg"))
    }
}
