/*
 * Reports each show or hide of a video controller's control bars to the page as an
 * onVideoControlsToggle JSON event, with the player id and a show flag, sent through
 * custom_event_onVideoEvent.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.PlayerContract
import com.syvonix.lib.applet.media.video.VideoController
import com.syvonix.lib.applet.pagecore.PageCore
import org.json.JSONObject

class ControlsToggleListener(private val pageCore: PageCore) : VideoController.OnControlBarsToggleListener {

    override fun onControlBarsToggle(player: PlayerContract.Player, isShow: Boolean) {
        val json = JSONObject().put("eventName", "onVideoControlsToggle")
                .put("videoPlayerId", player.getPlayerId())
                .put("show", isShow)
        pageCore.subscribeWebViewHandler("custom_event_onVideoEvent", json.toString())
    }
}
