/*
 * Checks that a startPullDownRefresh event sent through the container leaves the refresh layout
 * idle on a page whose window config turns pull-down refresh off. Two seconds of main-looper time
 * are run first, so any delayed start would already have happened before the assertion.
 */
package com.syvonix.lib.applet.page.view.refresh

import android.os.Looper
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RefreshLayoutTest {

    private val page = AppletPage("""{"pages":["${AppletPage.PATH}"],"window":{"enablePullDownRefresh":false}}""")

    @After
    fun tearDown() {
        page.finish()
    }

    @Test
    fun startPullDownRefreshLeavesAPageWithoutPullDownRefreshAlone() {
        page.harness.activity.finAppletContainer.onPageEvent(null, "startPullDownRefresh", "{}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertFalse(page.view.finRefreshLayout.isRefreshing())
    }
}
