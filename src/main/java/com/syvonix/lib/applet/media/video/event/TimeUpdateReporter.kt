/*
 * Forwards each position update from the player to the page as an onVideoTimeUpdate event tagged
 * with the player id.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.player.Player
import com.syvonix.lib.applet.pagecore.PageView
import org.json.JSONObject

internal class TimeUpdateReporter(private val pageCore: PageView) : Player.OnPositionChangeListener {
    override fun onPositionChanged(player: Player, currentPosition: Int, duration: Int) {
        // Both times are truncated to whole seconds by integer division, so 2999 and 2000 both
        // report 2.
        pageCore.subscribeHandler(
            "custom_event_onVideoEvent", JSONObject()
                .put("eventName", "onVideoTimeUpdate")
                .put("duration", duration / 1000)
                .put("currentTime", currentPosition / 1000)
                .put("videoPlayerId", player.playerId)
                .toString()
        )
    }
}
