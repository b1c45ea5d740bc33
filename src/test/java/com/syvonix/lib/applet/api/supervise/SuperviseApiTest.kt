/*
 * Checks getSuperviseInfo, which reports the host package, an Android version string and a
 * non-empty device id, and checks that a host setting turns it off.
 */
package com.syvonix.lib.applet.api.supervise

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuperviseApiTest {

    private lateinit var applet: AppletApiHarness

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun superviseInfoDescribesTheHostAppAndDevice() {
        applet = AppletApiHarness()
        val info = applet.call("getSuperviseInfo")
        assertEquals(applet.application.packageName, info.getString("packageName"))
        assertTrue(info.getString("systemVersion").startsWith("Android "))
        assertTrue(info.getString("deviceId").isNotEmpty())
    }

    @Test
    fun hostCanDisableIt() {
        // The lambda configures the harness and sets the flag that disables the call.
        applet = AppletApiHarness { setDisableGetSuperviseInfo(true) }
        assertEquals("getSuperviseInfo:fail disabled", applet.call("getSuperviseInfo").getString("errMsg"))
    }
}
