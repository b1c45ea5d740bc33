/*
 * Drives the launch state manager of a harness-built applet with events and reads back the name of
 * its current state after each one.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FinAppletStateManagerTest {

    @Test
    fun launchEventsSelectTheLaunchState() {
        val harness = AppletApiHarness(appId = "state-app")
        val manager = harness.activity.finAppletContainer.finAppletLoader.startupManager

        // Each start event is dispatched in turn and the state name is read right after it. The
        // expected list below therefore pairs events with states by position, e.g.
        // GET_APPLET_INFO_START gives StableLauncher and UNZIP_SUB_PACKAGE_START gives
        // StoppedState.
        val seen = listOf(
            FinAppletStateManagerApi.GET_APPLET_INFO_START,
            FinAppletStateManagerApi.DOWNLOAD_APPLET_START,
            FinAppletStateManagerApi.UNZIP_APPLET_START,
            FinAppletStateManagerApi.GET_FRAMEWORK_INFO_START,
            FinAppletStateManagerApi.DOWNLOAD_FRAMEWORK_START,
            FinAppletStateManagerApi.UNZIP_FRAMEWORK_START,
            FinAppletStateManagerApi.DOWNLOAD_SUB_PACKAGE_START,
            FinAppletStateManagerApi.UNZIP_SUB_PACKAGE_START
        ).map { manager.dispatchEvent(it); manager.state.name }

        assertEquals(listOf("StableLauncher", "PreviewLauncher", "WaitingState", "GrayLauncher",
            "TrialLauncher", "RunningState", "DevLauncher", "StoppedState"), seen)
        harness.finish()
    }

    @Test
    fun anUnknownEventKeepsTheState() {
        val harness = AppletApiHarness(appId = "state-app2")
        val manager = harness.activity.finAppletContainer.finAppletLoader.startupManager
        val before = manager.state

        manager.dispatchEvent("launch_applet_done")

        // assertSame requires the very same state object to remain, not just one with an equal
        // name.
        assertSame(before, manager.state)
        harness.finish()
    }
}
