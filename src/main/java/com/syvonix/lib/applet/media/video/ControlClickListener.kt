/*
 * When clicked, if the player view has a player, stops it, releases the view, then invokes its
 * close listener.
 */
package com.syvonix.lib.applet.media.video

import android.view.View

internal class ControlClickListener(private val player: PipPlayerView) :
    View.OnClickListener {
    override fun onClick(v: View) {
        player.player?.let {
            it.stop()
            player.release()
            player.closeListener?.invoke()
        }
    }

}
