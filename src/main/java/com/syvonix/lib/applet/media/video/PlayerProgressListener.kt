/*
 * Mirrors player position updates onto the pip view's progress bar.
 */
package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.media.video.player.Player

internal class PlayerProgressListener(private val pipPlayer: PipPlayerView) : Player.OnPositionChangeListener {

    override fun onPositionChanged(player: Player, position: Int, duration: Int) {
        pipPlayer.progressBar.apply {
            // Setting max first means progress is clamped against the current duration.
            max = duration
            progress = position
        }
    }
}
