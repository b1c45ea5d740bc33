/*
 * Checks that getNetworkType reports the active connection and follows a change to it. The test
 * sets a connected Wi-Fi network on the connectivity shadow before the harness is built, so the
 * first read gives "wifi". It then clears the active network, sends the connectivity-change
 * broadcast and idles the harness, so the second read gives "none".
 */
package com.syvonix.lib.applet.api.device

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.modules.common.broadcastPermission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkTypeApiTest {

    /**
     * Assigned inside the test, only after the first network state is set, so the harness starts
     * with Wi-Fi active.
     */
    private lateinit var applet: AppletApiHarness

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun networkTypeFollowsTheActiveNetwork() {
        val context = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The detailed state and the plain state are both CONNECTED, and the type is TYPE_WIFI, so
        // the applet sees a live Wi-Fi link.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        applet = AppletApiHarness()
        assertEquals("wifi", applet.call("getNetworkType").getString("networkType"))

        // The test changes the network state in two steps. It clears the shadow's active network,
        // then sends the change broadcast with the permission that broadcastPermission gives for
        // this context, and idle() lets the receiver run before the next read.
        connectivity.setActiveNetworkInfo(null)
        context.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"), broadcastPermission(context))
        applet.idle()
        assertEquals("none", applet.call("getNetworkType").getString("networkType"))
    }
}
