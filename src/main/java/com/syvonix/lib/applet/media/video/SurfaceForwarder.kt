/*
 * Surface callback that passes every Surface it receives straight to the player's setSurface.
 */
package com.syvonix.lib.applet.media.video

import android.view.Surface
import com.syvonix.lib.applet.media.video.player.PlayerContext

class SurfaceForwarder(
    private val player: PlayerContext
) : (Surface) -> Unit {
    override fun invoke(surface: Surface) {
        player.setSurface(surface)
    }
}
