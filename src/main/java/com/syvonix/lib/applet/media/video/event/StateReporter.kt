/*
 * Turns player state changes into events on the page's video event channel. Each state code
 * selects an event body, the player id is added afterwards, and only a body that was built is
 * sent.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.player.Player
import com.syvonix.lib.applet.pagecore.PageView
import org.json.JSONObject

internal class StateReporter(private val pageCore: PageView) : Player.OnStateChangeListener {
    override fun onStateChanged(player: Player, state: Int) {
        // Maps player state codes to page events. Both 5 and 6 report a pause, and unlisted codes
        // send nothing.
        val evt = when (state) {
            2 -> JSONObject()
                .put("eventName", "onVideoPreloadedMetaData")
            // Only this event carries width, height and duration, read from the player at the
            // moment this state arrives.
            3 -> JSONObject()
                .put("eventName", "onVideoLoadedMetaData")
                .put("width", player.width)
                .put("height", player.height)
                .put("duration", player.duration)
            4 -> JSONObject()
                .put("eventName", "onVideoPlay")
            5, 6 -> JSONObject()
                .put("eventName", "onVideoPause")
            7 -> JSONObject()
                .put("eventName", "onVideoEnded")
            else -> null
        }
        // Every event carries the player id.
        evt?.put("videoPlayerId", player.playerId)?.also {
            pageCore.subscribeHandler("custom_event_onVideoEvent", it.toString())
        }
    }
}
