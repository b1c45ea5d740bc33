/*
 * Shows video in a TextureView centred in a black FrameLayout, sized to the video by an object-fit
 * mode. Each new SurfaceTexture is wrapped in a Surface, given once to any pending
 * whenSurfaceReady callback and then to the SurfaceCallback listener, and released when destroyed.
 * updateLayout reruns on video size, view size, visibility and fit-mode changes, and returns early
 * until both the video and this view have positive sizes.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout

import com.syvonix.lib.applet.client.FinAppTrace

internal class VideoView(
  context: Context
) : FrameLayout(context) {

  interface SurfaceCallback {
    fun onSurfaceAvailable(surface: Surface)
    fun onSurfaceDestroyed()
  }

  companion object {

    const val FIT_CONTAIN = "contain"
    const val FIT_COVER = "cover"
    const val FIT_FILL = "fill"

    private const val TAG = "VideoView"

  }

  private val textureView = TextureView(context)

  private var surface: Surface? = null

  private var surfaceChangeListener: SurfaceCallback? = null

  /**
   * One-shot callback from whenSurfaceReady, cleared after it fires.
   */
  private var surfaceCallback: ((Surface) -> Unit)? = null

  private var videoWidth = 0
  private var videoHeight = 0

  private var fitMode = FIT_CONTAIN

  init {
    setBackgroundColor(Color.BLACK)

    textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {

      override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture)
        surfaceCallback?.invoke(surface!!)
        surfaceCallback = null
        updateLayout()
        surfaceChangeListener?.onSurfaceAvailable(surface!!)
      }

      override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        val s = surface
        surface = null
        // The listener is told before the Surface is released, so it can detach it from the player
        // first.
        surfaceChangeListener?.onSurfaceDestroyed()
        s?.release()
        // Returning true lets the TextureView release the SurfaceTexture; a new one is created
        // when the view is attached again.
        return true
      }

      override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {}

      override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
    }

    val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    layoutParams.gravity = Gravity.CENTER
    addView(textureView, layoutParams)
}

  /**
   * Resizes the texture view from the video size and this view's size according to fitMode.
   */
  private fun updateLayout() {
    if(videoWidth <= 0 || videoHeight <= 0) {
      FinAppTrace.d(TAG, "handleFitMode fail setVideoSize not called")
      return
    }

    if(width <= 0 || height <= 0) {
      // nothing to do
      FinAppTrace.d(TAG, "handleFitMode fail not measure")
      return
    }

    val wr : Float = width.toFloat() / videoWidth
    val hr : Float = height.toFloat() / videoHeight

    // Unknown fit modes fall back to the raw video size in pixels.
    val (newWidth, newHeight) =
      when(fitMode) {
        FIT_FILL       -> Pair(width, height)
        // Example: view 1080x1920 and video 1920x1080 give wr 0.5625 and hr about 1.778; cover
        // uses 1.778 for 3413x1920, and contain uses 0.5625 for 1080x607.
        FIT_COVER      -> run { val r = Math.max(wr, hr); Pair((videoWidth * r).toInt(), (videoHeight * r).toInt()) }
        FIT_CONTAIN    -> run { val r = Math.min(wr, hr); Pair((videoWidth * r).toInt(), (videoHeight * r).toInt()) }
        else           -> Pair(videoWidth, videoHeight)
      }

    // Posting defers the layout change until after the current call, including when it comes from
    // onSizeChanged during layout.
    if(textureView.width != newWidth || textureView.height != newHeight) {
      textureView.post {
        val lp = textureView.layoutParams as FrameLayout.LayoutParams
        lp.width = newWidth
        lp.height = newHeight
        textureView.layoutParams = lp
      }
    }
  }

  fun setVideoSize(width: Int, height: Int) {
    videoWidth = width
    videoHeight = height
    updateLayout()
  }

  /** Invokes the callback with the surface now, or once the surface becomes available. */
  fun whenSurfaceReady(callback: (Surface) -> Unit) {
    // Only one pending callback is kept; a second call before the surface exists replaces the
    // first.
    val s = surface
    if (s == null)
      surfaceCallback = callback
    else
      callback(s)
  }

  /**
   * 截取当前画面，没有surface时返回null
   */
  fun captureFrame(): Bitmap? {
    // textureView.bitmap can still return null.
    if(surface == null) return null
    return textureView.bitmap
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    FinAppTrace.d(TAG, "onSizeChanged w=$w h=$h")
    updateLayout()
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    // Ignores visibility changes that come from ancestors.
    if(this == changedView && visibility == View.VISIBLE) {
      FinAppTrace.d(TAG, "onVisibilityChanged")
      updateLayout()
    }
  }

  fun setObjectFitMode(fitMode: String) {
    FinAppTrace.d(TAG, "setFitMode($fitMode) this.fitMode=${this.fitMode}")
    // An empty string keeps the current mode; other unknown strings are stored and use the
    // raw-size branch.
    if(fitMode.length == 0 || fitMode == this.fitMode) return
    this.fitMode = fitMode
    updateLayout()
  }

  fun setOnSurfaceChange(callback: SurfaceCallback) {
    // Only one listener is held; a later call replaces it.
    surfaceChangeListener = callback
  }

}
