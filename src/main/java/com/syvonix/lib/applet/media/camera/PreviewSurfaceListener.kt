/*
 * Copies the texture view's size into the controller and runs the controller's deferred open task
 * when the surface becomes available.
 */
package com.syvonix.lib.applet.media.camera

import android.graphics.SurfaceTexture
import android.view.TextureView

class PreviewSurfaceListener internal constructor(private val controller: Camera1Preview) :
    TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        controller.surfaceSize.setSize(width, height)
        controller.pendingOpenTask?.run()
        // Clearing the task means it runs once, not again on a later availability.
        controller.pendingOpenTask = null
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        controller.surfaceSize.setSize(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }
}
