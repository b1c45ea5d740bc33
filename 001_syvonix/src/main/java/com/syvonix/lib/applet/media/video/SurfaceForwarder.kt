package com.syvonix.lib.applet.media.video

import android.view.Surface

class SurfaceForwarder(
    private val player: PlayerContract.Player
) : (Surface) -> Unit {
    /**
     * Passes each surface to the bound player unchanged.
     */
    override fun invoke(surface: Surface) {
        player.setSurface(surface)
    }
}
