/*
 * Checks the key/value list GrayVersionManager builds for an applet. putDeviceInfo runs first to
 * add device entries such as aRunTimeVer and phoneModels. The host's IAppletHandler then adds its
 * own rules for each applet. The handler is swapped on the global FinAppClient and restored after
 * the test.
 */
package com.syvonix.lib.applet.gray

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.api.impl.DefaultAppletHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The gray-release rules sent with an applet info request: device info plus the host's rules. */
@RunWith(RobolectricTestRunner::class)
class GrayVersionManagerTest {

    /**
     * Saved before the test swaps it, since FinAppClient is shared by every test in the process.
     */
    private val defaultHandler = FinAppClient.appletHandler

    @After
    fun tearDown() {
        FinAppClient.appletHandler = defaultHandler
    }

    @Test
    fun deviceInfoAndTheHostRulesForTheApplet() {
        // FinAppClient.init refuses every SDK key; this starts behind it, with what init sets.
        StoreFixture.pointAt("http://127.0.0.1")
        // Delegates everything to DefaultAppletHandler except the gray configs, which exist only
        // for app1; any other id gets null.
        FinAppClient.appletHandler = object : IAppletHandler by DefaultAppletHandler() {
            override fun getGrayAppletVersionConfigs(appId: String) =
                if (appId == "app1") listOf(GrayAppletVersionConfig("userGroup", "beta")) else null
        }
        GrayVersionManager.putDeviceInfo()
        val configs = GrayVersionManager.getGrayVersionConfigs("app1").associate { it.key to it.value }
        assertEquals("2.36.3", configs["aRunTimeVer"])
        assertTrue(configs.containsKey("phoneModels"))
        assertEquals("beta", configs["userGroup"])
        // For app2 the handler returns null, so no userGroup entry appears.
        assertTrue(GrayVersionManager.getGrayVersionConfigs("app2").none { it.key == "userGroup" })
    }
}
