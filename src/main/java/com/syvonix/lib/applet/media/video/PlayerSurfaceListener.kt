/*
 * Wraps the texture in a Surface when it becomes available, stores it on the player view, hands it
 * to any pending surface callback, and then clears that callback so it runs at most once.
 */
package com.syvonix.lib.applet.media.video

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

class PlayerSurfaceListener internal constructor(private val player: PipPlayerView) :
    TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        player.surface = Surface(surface)
        player.surfaceCallback?.invoke(player.surface!!)
        player.surfaceCallback = null
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        player.surfaceCallback = null
        // Returning false means the TextureView does not release the SurfaceTexture itself.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

}
