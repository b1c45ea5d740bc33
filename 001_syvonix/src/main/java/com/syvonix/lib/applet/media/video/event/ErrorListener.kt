/*
 * Turns player errors into an onVideoError JSON event for the page with the player id and message;
 * the what and extra codes are dropped, and a null msg leaves errMsg out, since JSONObject.put
 * with null removes the key.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.PlayerContract
import com.syvonix.lib.applet.pagecore.PageCore
import org.json.JSONObject

class ErrorListener(private val pageCore: PageCore) : PlayerContract.PlayerListeners.ErrorListener {

    override fun onError(player: PlayerContract.PlayerListeners, what: Int, extra: Int, msg: String?) {
        val json = JSONObject().put("eventName", "onVideoError")
                .put("videoPlayerId", player.getPlayerId())
                .put("errMsg", msg)
        pageCore.subscribeWebViewHandler("custom_event_onVideoEvent", json.toString())
    }
}
