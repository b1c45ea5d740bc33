/*
 * Turns player error callbacks into onVideoError events for the page.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.player.Player
import com.syvonix.lib.applet.pagecore.PageView
import org.json.JSONObject

internal class ErrorReporter(private val pageCore: PageView) : Player.OnErrorListener {

    override fun onError(player: Player, what: Int, extra: Int, errMsg: String?) {
        // Only the message reaches the page; the what and extra codes are dropped. A null errMsg
        // makes JSONObject.put remove the key, so the event then has no errMsg field.
        val evt = JSONObject()
            .put("eventName", "onVideoError")
            .put("videoPlayerId", player.playerId)
            .put("errMsg", errMsg)

        pageCore.subscribeHandler(
            "custom_event_onVideoEvent", evt.toString()
        )
    }
}
