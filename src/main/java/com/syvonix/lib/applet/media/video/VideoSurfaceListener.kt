/*
 * Keeps the VideoView's surface in step with its TextureView. On availability it wraps the
 * texture, runs the one-shot pending callback, re-applies the fit mode and notifies the surface
 * callback. Size changes only re-apply the fit mode. On destroy it returns true so the TextureView
 * releases the texture.
 */
package com.syvonix.lib.applet.media.video

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import android.view.TextureView

class VideoSurfaceListener internal constructor(
    private val videoView: VideoView,
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        Log.v("VideoView", "onSurfaceTextureAvailable ($width * $height)")
        videoView.surface = Surface(surface)
        videoView.pendingCallback?.invoke(videoView.surface!!)
        videoView.pendingCallback = null
        videoView.applyFitMode()
        videoView.surfaceCallback?.onSurfaceAvailable(videoView.surface!!)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
        videoView.applyFitMode()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
        Log.v("VideoView", "onSurfaceTextureDestroyed")
        val oldSurface = videoView.surface
        // State is cleared before onSurfaceDestroyed runs, so the callback already sees no
        // surface, and the old Surface is released only afterwards.
        videoView.surface = null
        videoView.pendingCallback = null
        videoView.surfaceCallback?.onSurfaceDestroyed()
        oldSurface?.release()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) = Unit
}
