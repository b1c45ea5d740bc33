package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.media.video.player.Player

/**
 * Progress listener that ignores every update, for places where a listener object is required.
 */
internal object PlayerStateNoop : Player.OnProgressListener {
    override fun onProgress(player: Player, position: Int) {
        // no op
    }
}
