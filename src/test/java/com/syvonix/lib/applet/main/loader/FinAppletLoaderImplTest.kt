package com.syvonix.lib.applet.main.loader

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.stubs.store.StoreServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FinAppletLoaderImplTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun eachAppletTypeStartsItsLaunchState() {
        // An empty store: each launch fails fast once started. FinAppClient.init refuses every SDK
        // key; this starts behind it, with what init sets.
        val server = StoreServer(folder.root)
        val store = StoreFixture.pointAt(server.start())
        val harness = AppletApiHarness(appId = "type-app")
        val loader = harness.activity.finAppletContainer.finAppletLoader

        // The states each launch goes through, as the state manager logs them; the launch goes on
        // in the background, so the state it is in when launchApplet returns may already be gone.
        val states = listOf("release", "trial", "review", "development", "temporary").associateWith { type ->
            ShadowLog.clear()
            loader.launchApplet(FinAppInfo().apply {
                appId = "type-app"
                appType = type
                finStoreConfig = store
            })
            settle(harness)
            ShadowLog.getLogsForTag("FinAppletStateManager").map { it.msg.substringAfterLast(' ') }.take(2)
        }

        // The download launch asks for the applet info in the background; the launch from given
        // info starts by asking for the framework, the remote launch by asking for the applet info.
        assertEquals(mapOf(
            "release" to listOf("NormalDownloadState", "StableLauncher"),
            "trial" to listOf("LocalAppletLauncher", "GrayLauncher"),
            "review" to listOf("RemoteAppletLauncher", "StableLauncher"),
            "development" to listOf("NormalDownloadState", "StableLauncher"),
            "temporary" to listOf("RemoteAppletLauncher", "StableLauncher")
        ), states)
        harness.finish()
        server.stop()
    }

    /** Lets the failed launch report back on the main looper. */
    private fun settle(harness: AppletApiHarness) {
        val manager = harness.activity.finAppletContainer.finAppletLoader.startupManager
        val end = System.currentTimeMillis() + 3000
        while (!manager.isError() && System.currentTimeMillis() < end) {
            harness.idle()
            Thread.sleep(10)
        }
    }
}
