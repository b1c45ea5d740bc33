package com.syvonix.lib.applet.api.vconsole

import android.view.View
import com.syvonix.lib.applet.debug.AppletDebugStore
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitVConsoleApiTest {

    private lateinit var applet: AppletApiHarness
    private val console get() = applet.activity.finAppletContainer.vConsoleManager.getContainerView()

    @Before
    fun setUp() {
        applet = AppletApiHarness()
        // The framework brings the console's script.
        val info = applet.activity.finAppletContainer.mFinAppInfo
        StorageUtil.getFrameworkDir(applet.activity, info.finStoreConfig.storeName, info.frameworkVersion)
            .apply { mkdirs() }.resolve("console.js").writeText("")
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun withDebugOnTheConsoleIsShown() {
        AppletDebugStore(applet.activity, applet.appId).setEnabled(true)

        assertEquals("initVConsole:ok", applet.call("initVConsole").getString("errMsg"))
        assertEquals(View.VISIBLE, console.visibility)
    }

    @Test
    fun withDebugOffTheConsoleIsRefused() {
        assertEquals("initVConsole:fail", applet.call("initVConsole").getString("errMsg"))
        assertEquals(View.GONE, console.visibility)
    }
}
