/*
 * Checks getFinstoreConfig. When the harness is built with appRuntimeDomain, the call answers with
 * the applet's appId and with the domain under customData. Without it, the call fails. Each test
 * builds its own harness, so tearDown finishes whichever one was made.
 */
package com.syvonix.lib.applet.api.finstore

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinstoreConfigModuleTest {

    private lateinit var applet: AppletApiHarness

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun storeConfigIsTheAppletsStoreRecord() {
        applet = AppletApiHarness(appRuntimeDomain = """{"service":{"request":["https://api.example.com"]}}""")
        val config = applet.call("getFinstoreConfig")
        assertEquals(applet.appId, config.getString("appId"))
        // The domain JSON comes back nested under customData.appRuntimeDomain, in the same shape
        // it was given.
        assertEquals("https://api.example.com",
            config.getJSONObject("customData").getJSONObject("appRuntimeDomain").getJSONObject("service").getJSONArray("request").getString(0))
    }

    @Test
    fun appletWithoutAStoreRecordFails() {
        applet = AppletApiHarness()
        assertEquals("getFinstoreConfig:fail", applet.call("getFinstoreConfig").getString("errMsg"))
    }
}
