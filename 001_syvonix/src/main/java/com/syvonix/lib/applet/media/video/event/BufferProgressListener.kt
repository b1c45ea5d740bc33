/*
 * Forwards buffering progress from a player to the page as an onVideoProgress JSON event, carrying
 * the player id and the buffered value unchanged, through the custom_event_onVideoEvent handler.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.PlayerContract
import com.syvonix.lib.applet.pagecore.PageCore
import org.json.JSONObject

class BufferProgressListener(private val pageCore: PageCore) : PlayerContract.PlayerListeners.BufferingListener {

    override fun onBufferUpdate(player: PlayerContract.PlayerListeners, buffered: Int) {
        val json = JSONObject().put("eventName", "onVideoProgress")
            .put("videoPlayerId", player.getPlayerId())
            .put("buffered", buffered)
        pageCore.subscribeWebViewHandler("custom_event_onVideoEvent", json.toString())
    }
}
