/*
 * Reports the start of buffering to the page as an onVideoWaiting event and ignores every other
 * info code.
 */
package com.syvonix.lib.applet.media.video.event

import android.media.MediaPlayer
import com.syvonix.lib.applet.media.video.player.Player
import com.syvonix.lib.applet.pagecore.PageView
import org.json.JSONObject

internal class WaitingReporter(private val pageCore: PageView) : Player.OnInfoListener {
    override fun onInfo(player: Player, what: Int, extra: Int) {
        JSONObject()
            .run {
                // Only MEDIA_INFO_BUFFERING_START yields the object; any other code gives null,
                // which ends the safe-call chain, so nothing is sent.
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> put(
                        "eventName",
                        "onVideoWaiting"
                    )
                    else -> null
                }
            }
            ?.put("videoPlayerId", player.playerId)
            ?.also {
                pageCore.subscribeHandler(
                    "custom_event_onVideoEvent", it.toString()
                )
            }
    }
}
