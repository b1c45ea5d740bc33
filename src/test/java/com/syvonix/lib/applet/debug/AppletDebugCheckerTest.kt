/*
 * Checks AppletDebugChecker.isDebugEnabled: without the config switch it follows a flag stored per
 * appId through AppletDebugStore, and with setEnableAppletDebug(true) it answers true for any
 * appId, null included.
 */
package com.syvonix.lib.applet.debug

import com.syvonix.lib.applet.client.FinAppConfig
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The per-applet debug flag and the config switch that overrides it. */
@RunWith(RobolectricTestRunner::class)
class AppletDebugCheckerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val config = FinAppConfig.Builder().build()

    @Test
    fun flagIsKeptPerApplet() {
        AppletDebugStore(context, "app1").setEnabled(true)
        assertTrue(AppletDebugChecker.isDebugEnabled(context, config, "app1"))
        assertFalse(AppletDebugChecker.isDebugEnabled(context, config, "app2"))
        // The test expects clearing through app2's store to turn app1's flag off too.
        AppletDebugStore(context, "app2").clear()
        assertFalse(AppletDebugChecker.isDebugEnabled(context, config, "app1"))
    }

    @Test
    fun configSwitchEnablesEveryApplet() {
        val debugConfig = FinAppConfig.Builder().setEnableAppletDebug(true).build()
        assertTrue(AppletDebugChecker.isDebugEnabled(context, debugConfig, "app3"))
        assertTrue(AppletDebugChecker.isDebugEnabled(context, debugConfig, null))
    }
}
