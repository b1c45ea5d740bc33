/*
 * Hosts WebRTC video surfaces for a page and answers the page's WebRTC video and audio events.
 * sendEvent passes an event and its params, signed by LicenseHasher, to EventHelper together with
 * eventHandler, which routes each known event name to a handler. Every handler replies through
 * pageCore.invokeCallbackHandler, with a fail string when data is null and an ok string otherwise.
 * Only the video insert and update handlers change the layout, and the hierarchy listener ties
 * visibility to having children.
 */
package com.syvonix.lib.applet.pagecore.component.webrtc

import android.annotation.SuppressLint
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.ext.screen.dp2pixels as dpToPixels
import com.syvonix.lib.applet.h.digest.LicenseHasher
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper

@SuppressLint("ViewConstructor")
internal class WebRtcView(activity: FragmentActivity, private val pageCore: PageView) : FrameLayout(activity) {

    init {
        // Shown whenever a child is added, and hidden only once a removal leaves no children, so
        // it keeps its default visibility until then.
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {

            override fun onChildViewAdded(parent: View?, child: View?) {
                visibility = View.VISIBLE
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }

        })
    }

    private val eventHandler = object : FinEventHandler {
        // Unknown event names fall through with no callback, so their id never gets a reply.
        override fun invoke(event: String, id: String?, data: Any?) {
            when (event) {
                "updateWebRTCVideo" -> updateWebRtcVideo(event, id, data)
                "removeWebRTCVideo" -> removeWebRtcVideo(event, id, data)
                "insertWebRTCVideo" -> insertWebRtcVideo(event, id, data)

                "updateWebRTCAudio" -> updateWebRtcAudio(event, id, data)
                "removeWebRTCAudio" -> removeWebRtcAudio(event, id, data)
                "insertWebRTCAudio" -> insertWebRtcAudio(event, id, data)
            }
        }
    }

    fun sendEvent(event: String, params: String?, id: String?) {
        // Null or empty params fail at once and never reach EventHelper.
        if (params == null || params.isEmpty()) {
            pageCore.invokeCallbackHandler(id, apiFailString(event))
            return
        }
        EventHelper.receiveEvent(
                event,
                params,
                id,
                eventHandler,
                LicenseHasher.signWithExtra(event, params, id)
        )
    }

    private fun updateWebRtcVideo(event: String, id: String?, data: Any?) {
        if (data == null) {
            pageCore.invokeCallbackHandler(id, apiFailString(event))
            return
        }
        // data must be a WebRTCVideo whose surface is already a child of this view.
        val part = data as WebRTCVideo
        val position = part.params.position
        // Without a position nothing moves, yet success is still reported.
        if (position != null) {
            val videoView = part.surfaceView
            // The cast holds for surfaces added by insertWebRtcVideo, because addView there gives
            // them this layout's params.
            val layoutParams = videoView.layoutParams as LayoutParams
            var changed = false
            val oldWidth = layoutParams.width
            val oldHeight = layoutParams.height
            val oldLeftMargin = layoutParams.leftMargin
            val oldTopMargin = layoutParams.topMargin
            val width = position.width.dpToPixels(context)
            val height = position.height.dpToPixels(context)
            val left = position.left.dpToPixels(context)
            val top = position.top.dpToPixels(context)
            if (width != oldWidth) {
                layoutParams.width = width
                changed = true
            }
            if (height != oldHeight) {
                layoutParams.height = height
                changed = true
            }
            if (left != oldLeftMargin) {
                layoutParams.leftMargin = left
                changed = true
            }
            if (top != oldTopMargin) {
                layoutParams.topMargin = top
                changed = true
            }
            // requestLayout runs only if one of the four values differs, so repeating an identical
            // update costs no layout pass.
            if (changed) {
                videoView.requestLayout()
            }
        }
        pageCore.invokeCallbackHandler(id, apiOkString(event))
    }

    private fun removeWebRtcVideo(event: String, id: String?, data: Any?) {
        if (data == null) {
            pageCore.invokeCallbackHandler(id, apiFailString(event))
            return
        }
        pageCore.invokeCallbackHandler(id, apiOkString(event))
    }

    private fun insertWebRtcVideo(event: String, id: String?, data: Any?) {
        if (data == null) {
            pageCore.invokeCallbackHandler(id, apiFailString(event))
            return
        }

        val part = data as WebRTCVideo
        val position = part.params.position
        // With no position the surface fills the whole view. Otherwise width, height and the left
        // and top margins come from the dp values converted to pixels.
        val layoutParams = if (position == null) {
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        } else {
            val width = context.dipToPixel(position.width.toFloat())
            val height = context.dipToPixel(position.height.toFloat())
            LayoutParams(width, height).apply {
                leftMargin = context.dipToPixel(position.left.toFloat())
                topMargin = context.dipToPixel(position.top.toFloat())
            }
        }
        val surfaceView = part.surfaceView
        // addView fires onChildViewAdded, which makes this view visible.
        addView(surfaceView, layoutParams)
        pageCore.invokeCallbackHandler(id, apiOkString(event))
    }

    /**
     * Audio events change no view: they fail on null data and succeed on anything else.
     */
    private fun updateWebRtcAudio(event: String, id: String?, data: Any?) {
        if (data == null) {
            pageCore.invokeCallbackHandler(id, apiFailString(event))
            return
        }
        pageCore.invokeCallbackHandler(id, apiOkString(event))
    }

    private fun removeWebRtcAudio(event: String, id: String?, data: Any?) {
        if (data == null) {
            pageCore.invokeCallbackHandler(id, apiFailString(event))
            return
        }
        pageCore.invokeCallbackHandler(id, apiOkString(event))
    }

    private fun insertWebRtcAudio(event: String, id: String?, data: Any?) {
        if (data == null) {
            pageCore.invokeCallbackHandler(id, apiFailString(event))
            return
        }
        pageCore.invokeCallbackHandler(id, apiOkString(event))
    }
}
