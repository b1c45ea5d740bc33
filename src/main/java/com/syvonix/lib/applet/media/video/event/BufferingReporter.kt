package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.player.Player
import com.syvonix.lib.applet.pagecore.PageView
import org.json.JSONObject

internal class BufferingReporter(private val pageCore: PageView) : Player.OnBufferingUpdateListener {

    /**
     * Sends the buffered percentage to the page as an onVideoProgress event, with the player's
     * id as videoPlayerId.
     */
    override fun onBufferingUpdate(player: Player, percent: Int) {
        pageCore.subscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject().put("eventName", "onVideoProgress")
                .put("videoPlayerId", player.playerId)
                .put("buffered", percent)
                .toString()
        )
    }
}
