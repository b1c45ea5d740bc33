/*
 * Forwards each show or hide of the control bars to the page as an onVideoControlsToggle event on
 * the custom_event_onVideoEvent channel, with the player's id and the new visibility flag.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.VideoController
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.pagecore.PageView
import org.json.JSONObject

internal class ControlsToggleReporter(private val pageCore: PageView) : VideoController.ControlBarsToggleListener {
    override fun onControlBarsToggled(player: PlayerContext, show: Boolean) {

        pageCore.subscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject().put("eventName", "onVideoControlsToggle")
                .put("videoPlayerId", player.playerId)
                .put("show", show)
                .toString()
        )
    }
}
