/*
 * Checks that vibration fails until the VIBRATE permission is granted. After the grant,
 * vibrateShort with type heavy runs for 150 ms and vibrateLong runs for 400 ms, as read from the
 * Robolectric vibrator shadow.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

@RunWith(RobolectricTestRunner::class)
class VibrateApiTest {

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
    fun vibrationNeedsThePermissionAndThenRunsForItsLength() {
        // Before the grant only the fail prefix is checked, since the rest of the message is not
        // pinned down here.
        assertTrue(applet.call("vibrateLong").getString("errMsg").startsWith("vibrateLong:fail"))
        shadowOf(applet.application).grantPermissions(Manifest.permission.VIBRATE)
        assertEquals("vibrateShort:ok", applet.call("vibrateShort", """{"type":"heavy"}""").getString("errMsg"))
        // The shadow's milliseconds holds the length of the last vibration only, so each read must
        // follow directly after the call it checks.
        val vibrator = shadowOf(applet.application.getSystemService(android.os.Vibrator::class.java)) as ShadowVibrator
        assertEquals(150L, vibrator.milliseconds)
        assertEquals("vibrateLong:ok", applet.call("vibrateLong").getString("errMsg"))
        assertEquals(400L, vibrator.milliseconds)
    }
}
