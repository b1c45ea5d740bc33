/*
 * Signals the page with onVideoWaiting only when the waiting callback arrives with what equal to
 * 701; every other what value sends nothing, and extra is ignored. The event carries just the
 * player id.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.PlayerContract
import com.syvonix.lib.applet.pagecore.PageCore
import org.json.JSONObject

class WaitingListener(private val pageCore: PageCore) : PlayerContract.PlayerListeners.WaitingListener{

    override fun onWaiting(player: PlayerContract.PlayerListeners, what: Int, extra: Int) {
        val json = when (what) {
            // 开始缓冲
            701 -> {
                JSONObject().put("eventName", "onVideoWaiting")
            }
            else -> null
        }
        json
            ?.apply {
                put("videoPlayerId", player.getPlayerId())
            }
            ?.let {
                pageCore.subscribeWebViewHandler("custom_event_onVideoEvent", it.toString())
            }
    }
}
