/*
 * Maps numeric playback states from a player to named page events and sends each as JSON through
 * custom_event_onVideoEvent. The when picks the event, the null-safe chain adds the player id and
 * then dispatches it, and a state with no mapping sends nothing.
 */
package com.syvonix.lib.applet.media.video.event

import com.syvonix.lib.applet.media.video.PlayerContract
import com.syvonix.lib.applet.pagecore.PageCore
import org.json.JSONObject

class PlaybackStateListener(private val pageCore: PageCore) : PlayerContract.PlayerListeners.PlaybackStateListener {

    override fun onPlaybackStateChanged(player: PlayerContract.PlayerListeners, state: Int) {
        val json = when (state) {
            // 准备完成
            3 -> {
                // Only the metadata event carries size and duration; duration is divided by 1000F,
                // so 90500 becomes 90.5. States 5 and 6 both produce onVideoPause.
                JSONObject().put("eventName", "onVideoLoadedMetaData")
                    .put("width", player.getVideoWidth())
                    .put("height", player.getVideoHeight())
                    .put("duration", player.getDuration() / 1000F)
            }
            // 播放中
            4 -> {
                JSONObject().put("eventName", "onVideoPlay")
            }
            // 暂停
            5, 6 -> {
                JSONObject().put("eventName", "onVideoPause")
            }
            // 播放完成
            7 -> {
                JSONObject().put("eventName", "onVideoEnded")
            }
            // 预加载元数据
            2 -> {
                JSONObject().put("eventName", "onVideoPreloadedMetaData")
            }
            else -> null
        }
        // Any state outside 2 through 7 leaves json null, so both the id and the dispatch are
        // skipped.
        json
            ?.apply {
                put("videoPlayerId", player.getPlayerId())
            }
            ?.let {
                pageCore.subscribeWebViewHandler("custom_event_onVideoEvent", it.toString())
            }
    }
}
