/*
 * Runs insertNativeMap and removeNativeMap on an AppletPage whose host events are served by
 * receivers registered here. Insert must place a host view tagged with the map id in the page web
 * view and add the host's fragment, under the same tag, into that view. Remove must take both
 * away.
 */
package com.syvonix.lib.applet.nativemap

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.pagecore.AppletPage
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeMapContainerTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    /**
     * Registers a receiver for event that answers at once through the handler with the value of
     * answer, as the host's plugin would.
     */
    private fun hostServes(event: String, answer: (String) -> Any) {
        EventHelper.addReceiver(event, object : EventHelper.EventReceiver {
            override fun onEvent(activity: Activity?, event: String, params: Any?, callbackId: String?, key: String, handler: FinEventHandler?) {
                handler!!.invoke(event, callbackId, answer(event))
            }
        })
    }

    @Test
    fun theHostsMapFragmentIsPlacedInThePageAndRemoved() {
        // The host's map plugin serves the events with the map fragment it made.
        val map = Fragment()
        // The answer is the map id, the fragment to show and the layout params for its view.
        hostServes("insertNativeMap") { Triple("map-1", map, FrameLayout.LayoutParams(300, 200)) }
        hostServes("removeNativeMap") { Pair("map-1", map) }
        val params = """{"mapId":"map-1","position":{"left":0,"top":0,"width":100,"height":60}}"""

        assertEquals("insertNativeMap:ok", page.invoke("insertNativeMap", params).getString("errMsg"))
        val host = page.view.pageWebView.findViewWithTag<View>("map-1")
        assertNotNull(host)
        assertSame(map, page.harness.activity.supportFragmentManager.findFragmentByTag("map-1"))
        // Equal ids mean the fragment was added into the tagged host view as its container.
        assertEquals(host.id, map.id)

        assertEquals("removeNativeMap:ok", page.invoke("removeNativeMap", params).getString("errMsg"))
        assertNull(page.view.pageWebView.findViewWithTag<View>("map-1"))
        assertNull(page.harness.activity.supportFragmentManager.findFragmentByTag("map-1"))
    }

    @Test
    fun withoutParamsTheMapFails() {
        assertEquals("insertNativeMap:fail params is null or empty!", page.invoke("insertNativeMap", "").getString("errMsg"))
    }
}
