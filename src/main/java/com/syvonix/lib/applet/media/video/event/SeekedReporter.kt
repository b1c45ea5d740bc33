package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.player.Player
import com.syvonix.lib.applet.pagecore.PageView
import org.json.JSONObject

internal class SeekedReporter(private val pageCore: PageView) : Player.OnSeekCompleteListener {
    override fun onSeekComplete(player: Player) {
        // Sent on the seek-complete callback. Position is in whole seconds, truncated by integer
        // division.
        pageCore.subscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", "onVideoSeeked")
                .put("videoPlayerId", player.playerId)
                .put("position", player.currentPosition / 1000)
                .toString()
        )
    }
}
