/*
 * Checks that getSystemInfo describes the device and the screen, and that getSystemInfoSync agrees
 * with it. The async answer must carry Build.MODEL, platform "android" and a positive screenWidth,
 * and its safe area must end at the bottom of the screen. The sync answer is compared on
 * screenWidth only.
 */
package com.syvonix.lib.applet.api.device

import android.os.Build
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemInfoApiTest {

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
    fun systemInfoDescribesTheDeviceAndScreenBothWays() {
        val info = applet.call("getSystemInfo")
        assertEquals("getSystemInfo:ok", info.getString("errMsg"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals("android", info.getString("platform"))
        assertTrue(info.getInt("screenWidth") > 0)
        val safeArea = info.getJSONObject("safeArea")
        // The safe area runs from its top down to the bottom of the screen. For example,
        // screenHeight 800 and top 24 must give a height of 776.
        assertEquals(info.getInt("screenHeight") - safeArea.getInt("top"), safeArea.getInt("height"))

        // callSync may return null, so !! fails the test at this point if no answer came back.
        val sync = applet.callSync("getSystemInfoSync")!!
        assertEquals("getSystemInfoSync:ok", sync.getString("errMsg"))
        assertEquals(info.getInt("screenWidth"), sync.getInt("screenWidth"))
    }
}
