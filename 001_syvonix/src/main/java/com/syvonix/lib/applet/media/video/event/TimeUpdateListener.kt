/*
 * Converts each progress tick into an onVideoTimeUpdate event for the page, dividing position and
 * duration by 1000F, so a position of 1500 is sent as currentTime 1.5, alongside the player id.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.PlayerContract
import com.syvonix.lib.applet.pagecore.PageCore
import org.json.JSONObject

class TimeUpdateListener(private val pageCore: PageCore) : PlayerContract.PlayerListeners.ProgressListener {

    override fun onTimeUpdate(player: PlayerContract.PlayerListeners, position: Int, duration: Int) {
        JSONObject().put("eventName", "onVideoTimeUpdate")
            .put("duration", duration / 1000F)
            .put("currentTime", position / 1000F)
            .put("videoPlayerId", player.getPlayerId())
            .apply {
                pageCore.subscribeWebViewHandler("custom_event_onVideoEvent", this.toString())
            }
    }
}
