/*
 * Drives the URL router activity with a browsable view link built from the router scheme resource.
 * One test checks that the manifest routes the link to the router and that, with the SDK not
 * initialized, the router waits about three seconds and then finishes with a toast. The other
 * checks that a failed init closes the router at once with no toast.
 */
package com.syvonix.lib.applet.modules.urlrouter

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.uniplugins_mopsdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UrlRouterActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    /** The link a browser or another app opens: "<router scheme>://applet/appid/<appId>". */
    private fun routerLink(): Intent {
        val scheme = context.getString(R.string.fin_applet_router_url_scheme)
        return Intent(Intent.ACTION_VIEW, Uri.parse("$scheme://applet/appid/abc?x=1"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
    }

    @Test
    fun routerLinkOpensTheRouterAndGivesUpWhileTheSdkIsNotInitialized() {
        val resolved = context.packageManager.resolveActivity(routerLink(), 0)
        assertEquals(UrlRouterActivity::class.java.name, resolved!!.activityInfo.name)

        val activity = Robolectric.buildActivity(UrlRouterActivity::class.java, routerLink()).setup().get()
        // Main-looper time advances by hand: at 2900 ms the router is still waiting, and 200 ms
        // later, past three seconds, it has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertFalse(activity.isFinishing)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(activity.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SDK未初始化"))
    }

    @Test
    fun aFailedInitClosesTheRouterAtOnce() {
        val activity = Robolectric.buildActivity(UrlRouterActivity::class.java, routerLink()).setup().get()

        // The null arguments make init fail; idle runs what was posted, after which the router has
        // closed without showing a toast.
        FinAppClient.init(context, null, null)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
