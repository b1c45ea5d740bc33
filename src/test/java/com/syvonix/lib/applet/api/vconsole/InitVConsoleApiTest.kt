/*
 * Checks initVConsole on a page. With debugging enabled for the applet, the console view is
 * attached to the page layout and shown. Without it, the call fails and the console stays gone.
 * setUp first writes an empty console.js into the framework directory.
 */
package com.syvonix.lib.applet.api.vconsole

import android.view.View
import com.syvonix.lib.applet.debug.AppletDebugStore
import com.syvonix.lib.applet.pagecore.AppletPage
import com.syvonix.uniplugins_mopsdk.R
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitVConsoleApiTest {

    private lateinit var page: AppletPage
    /**
     * These are getters, so each use reads the current page's harness and console view.
     */
    private val applet get() = page.harness
    private val console get() = applet.activity.finAppletContainer.vConsoleManager.getContainerView()

    @Before
    fun setUp() {
        page = AppletPage()
        // The framework brings the console's script.
        val info = applet.activity.finAppletContainer.mFinAppInfo
        // The directory is keyed by the applet's store name and framework version, and the script
        // is written empty.
        StorageUtil.getFrameworkDir(applet.activity, info.finStoreConfig.storeName, info.frameworkVersion)
            .apply { mkdirs() }.resolve("console.js").writeText("")
    }

    @After
    fun tearDown() {
        page.finish()
    }

    @Test
    fun withDebugOnTheConsoleIsShownInTheCurrentPage() {
        // Debug is turned on for this appId before the call.
        AppletDebugStore(applet.activity, applet.appId).setEnabled(true)

        assertEquals("initVConsole:ok", applet.call("initVConsole").getString("errMsg"))
        assertSame(page.container.findViewById(R.id.page_layout), console.parent)
        assertTrue(console.isShown)
    }

    @Test
    fun withDebugOffTheConsoleIsRefused() {
        // Nothing enabled debug in this test.
        assertEquals("initVConsole:fail", applet.call("initVConsole").getString("errMsg"))
        assertEquals(View.GONE, console.visibility)
    }
}
