package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.media.video.player.Player

/**
 * State listener that ignores every update, for places where a listener object is required.
 */
internal object PlayerStateNoop : Player.OnStateChangeListener {
    override fun onStateChanged(player: Player, state: Int) {
        // no op
    }
}
