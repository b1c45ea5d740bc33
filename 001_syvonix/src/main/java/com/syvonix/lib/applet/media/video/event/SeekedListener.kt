/*
 * Emits onVideoSeeked after a seek with the player id and the current position divided by the
 * integer 1000 rather than 1000F, so an integer position of 2750 is sent as 2.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.PlayerContract
import com.syvonix.lib.applet.pagecore.PageCore
import org.json.JSONObject

class SeekedListener(private val pageCore: PageCore) : PlayerContract.PlayerListeners.SeekedListener {

    override fun onSeeked(player: PlayerContract.PlayerListeners) {
        JSONObject().put("eventName", "onVideoSeeked")
            .put("videoPlayerId", player.getPlayerId())
            .put("position", player.getCurrentPosition() / 1000)
            .apply {
                pageCore.subscribeWebViewHandler("custom_event_onVideoEvent", this.toString())
            }
    }
}
