/*
 * Checks that the page serves its WebRTC insert calls through the host's event receivers. A
 * receiver registered on EventHelper answers the insert event with a view, and the page must wrap
 * it in a visible WebRtcView placed inside its own web view. A call with empty params must fail.
 * Each test uses a fresh AppletPage, finished in tearDown.
 */
package com.syvonix.lib.applet.pagecore.component.webrtc

import android.app.Activity
import android.view.View
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.pagecore.AppletPage
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebRtcViewTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    @Test
    fun theHostsRtcVideoViewIsShownInThePage() {
        // The host's WebRTC plugin serves the event with the video view it made.
        val video = View(page.harness.activity)
        EventHelper.addReceiver("insertWebRTCVideo", object : EventHelper.EventReceiver {
            override fun onEvent(activity: Activity?, event: String, params: Any?, callbackId: String?, key: String, handler: FinEventHandler?) {
                // Answers the page's call with the event name and the callback id it was given,
                // plus the host's view wrapped in a WebRTCVideo.
                handler!!.invoke(event, callbackId, WebRTCVideo(video, WebRTCVideo.Params(WebRTCVideo.Position(100f, 80f, 0f, 0f))))
            }
        })

        assertEquals("insertWebRTCVideo:ok", page.invoke("insertWebRTCVideo", """{"id":"rtc"}""").getString("errMsg"))

        // The host's view must now sit in a WebRtcView, and that layout directly in the page web
        // view.
        val layout = video.parent as WebRtcView
        assertEquals(View.VISIBLE, layout.visibility)
        assertTrue(layout.parent === page.view.pageWebView)
    }

    @Test
    fun withoutParamsTheCallFails() {
        // Empty params give fail; this test registers no receiver for the audio event.
        assertEquals("insertWebRTCAudio:fail", page.invoke("insertWebRTCAudio", "").getString("errMsg"))
    }
}
