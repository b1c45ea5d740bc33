/*
 * Checks makePhoneCall. With a phoneNumber the call answers ok and opens the dialer on a tel: URI,
 * and with no parameters it answers fail. A new harness is built before each test and finished
 * after it.
 */
package com.syvonix.lib.applet.api.device

import android.content.Intent
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneCallApiTest {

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
    fun numberOpensTheDialerAndAMissingNumberFails() {
        assertEquals("makePhoneCall:ok", applet.call("makePhoneCall", """{"phoneNumber":"10086"}""").getString("errMsg"))
        // The dial intent is started from the applet's activity, so the test takes it from that
        // activity's shadow. ACTION_DIAL opens the dialer with the number filled in and places no
        // call.
        val dial = shadowOf(applet.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)
        assertEquals("makePhoneCall:fail", applet.call("makePhoneCall").getString("errMsg"))
    }
}
